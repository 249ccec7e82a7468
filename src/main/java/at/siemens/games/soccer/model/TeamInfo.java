/*
 * Plain mutable holder for a team's name, numeric id and phone number, with getters and setters
 * for each and a readable string form. None of the setters check their input.
 */
package at.siemens.games.soccer.model;

public class TeamInfo {

    public static final int NONE = 0;
    public static final int HOME = 1;
    public static final int AWAY = 2;
    
    private String name;
    private int id;
    private String phoneNumber;
    
    /**
     * Delegates with the name "unknown"; id then stays 0 and the phone number null until they are
     * set.
     */
    public TeamInfo() {
        this("unknown");
    }
    
    public TeamInfo(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }    
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    /**
     * Formats as name and id, e.g. "Team: A(3)".
     */
    public String toString() {
        return new StringBuffer().append("Team: ").append(name).append(
                "(").append(id).append(")").toString();
    }
    
}
