package com.pridario.CallLog.data;

/**
 * One contact with a number, as cached in JSON under ConstantData.CONTACT_ARRAY. image is the
 * contact's photo URI or null; fav mirrors the contact's starred flag.
 */
public class ContactData {

    private String name;
    private String number;
    private String image;
    private boolean fav;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }
}
