package nic.hp.manavsampada.db;

public class ListItem {
    /**
     * count is a String that starts at "0"; no method here changes it.
     */
    private String label,count="0";
    private int position;
    private boolean selected=false;

    /**
     * Leaves label null and position 0.
     */
    public ListItem(){

    }

    public ListItem(String label,int position){
        this.label=label;
        this.position=position;
    }

    public String getCount() {
        return count;
    }

    /**
     * Stays false, since nothing in this class sets it.
     */
    public boolean isSelected() {
        return selected;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }
}
