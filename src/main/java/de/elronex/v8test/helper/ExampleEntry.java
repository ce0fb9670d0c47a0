/*
 * Describes one bundled example resource: the preference group it belongs to, its raw resource id
 * and, for menu entries, a title. The two-argument constructor makes a hidden entry with an empty
 * title, which is copied with its group but never added to the menu.
 */
package de.elronex.v8test.helper;

class ExampleEntry {
    private String prefName;
    private final int resourceId;
    private final String title;
    private final boolean visible;

    public ExampleEntry(String prefName, int resourceId, String title) {
        this.prefName = prefName;
        this.resourceId = resourceId;
        this.title = title;
        this.visible = true;
    }

    public ExampleEntry(String prefName, int resourceId) {
        this.prefName = prefName;
        this.resourceId = resourceId;
        this.title = "";
        this.visible = false;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getPrefName() {
        return prefName;
    }
}
