/*
 * Plain holder for one category's name, id, image and url strings; its fields are package-visible
 * and have getters, with setters for name, id and image.
 */
package com.telvidor;

public class Category {
    String name;
    String id;
    String image;
    String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }
}
