package at.siemens.games.soccer.model;

/**
 * NONE, HOME and AWAY are plain int codes. Nothing in this class uses them.
 */
public class TeamInfo {

    public static final int NONE = 0;
    public static final int HOME = 1;
    public static final int AWAY = 2;
    
    private String name;
    private int points;
    private String label;
    
    public TeamInfo() {
        // With no name given, the team is named "unknown".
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
    
    public void setPoints(int points) {
        this.points = points;
    }
    
    public int getPoints() {
        return points;
    }    
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Formats as name and points, e.g. "Team: A(3)".
     */
    public String toString() {
        return new StringBuffer().append("Team: ").append(name).append(
                "(").append(points).append(")").toString();
    }
    
}
