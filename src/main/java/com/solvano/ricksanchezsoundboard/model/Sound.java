package com.solvano.ricksanchezsoundboard.model;

/**
 * One sound of the board: the title shown in its row and the id of its raw resource.
 */
public class Sound {

    private String title;
    private int id;

    public Sound(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    /**
     * Name of the sound's copy on external storage: the title with every character but letters
     * and digits turned into '_', so it is safe as a file name and inside a URI.
     */
    public String getFileName() {
        return title.replaceAll("[^A-Za-z0-9]", "_");
    }
}
