package adapters;

/**
 * A row of ListActivity's service or country list: the shown title, the country code and the icon.
 */
public class ListItem {
    public String title;
    public String code;
    /**
     * A drawable resource id. 0 means none, and the flag file for code is shown instead.
     */
    public int icon;
}
