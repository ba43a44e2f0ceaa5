/*
 * Holds a Person, two Token values for client and user, and a separate string token, with plain
 * accessors and no validation; every field starts as null until its setter is called.
 */
package com.cydadex.radios.lared.network.api.model;

public class Preferences {

    private Person user;
    private Token clientToken;
    private Token userToken;
    private String p2pSdkToken;

    public Person getUser() {
        return user;
    }

    public void setUser(Person user) {
        this.user = user;
    }

    public Token getClientToken() {
        return clientToken;
    }

    public void setClientToken(Token clientToken) {
        this.clientToken = clientToken;
    }

    public Token getUserToken() {
        return userToken;
    }

    public void setUserToken(Token userToken) {
        this.userToken = userToken;
    }

    public String getP2pSdkToken() {
        return p2pSdkToken;
    }

    public void setP2pSdkToken(String p2pSdkToken) {
        this.p2pSdkToken = p2pSdkToken;
    }
}
