/*
 * Wraps a single public, mutable text string set at construction.
 */
package at.siemens.games.soccer.model;

public class Label {
    public String text;
    
    public Label(String text) {
        this.text = text;
    }
}
