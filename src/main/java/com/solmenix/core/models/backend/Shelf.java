/*
 * Holds one shelf as Gson reads it from a store's shelf list. x and y are the centre, so the shelf
 * spans x ± width/2 by y ± height/2, which is how SirlPipsWrapper tests a position against it.
 */
package com.solmenix.core.models.backend;

/**
 * A shelf of a store: a rectangle in metres given by its centre and size.
 */
public class Shelf {
    private String name;
    private double x;
    private double y;
    /**
     * width runs along x and height along y, both in the floor plane.
     */
    private double width;
    private double height;

    public Shelf(String name, double x, double y, double width, double height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
