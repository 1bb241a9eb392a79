package com.zendavio.basebookingapp.tools;

import com.zendavio.basebookingapp.configurations.AdditionalContent;

/**
 * Container class with information to one menu item.
 */
public class MenuItem {

    /**
     * Unlike the other ids, this one is final.
     */
    public static final int NEW_RESERVATION_ID = 100;

    // unique ids for each menu item
    public static int MY_RESERVATIONS_ID = 200;
    /**
     * Each code-defined item needs a distinct id so it can be told apart.
     */
    public static int CONTACT_ID = 300;
    public static int LICENSES_ID = 400;
    public static int PRIVACY_ID = 350;
    public static int LOGOUT_ID = 500;
    private String title;
    private AdditionalContent contents;
    private int id;

    /**
     *
     * @param id Typically needed, when menuItem is not generated from Additional Information but defined in code
     */
    public MenuItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    /**
     * All items built from content share id -1, so they cannot be told apart by id.
     */
    public MenuItem(AdditionalContent contents) {
        // just here for clarification, should always be minus one
        this.id = -1;
        this.contents = contents;
    }

    /**
     *
     * @return the given title or the title of the additional content item
     */
    public String getTitle() {
        // The content title takes precedence over the given title.
        return contents != null ? contents.getTitle() : title;
    }


    public int getId() {
        return id;
    }

    public AdditionalContent getContents() {
        return contents;
    }
}
