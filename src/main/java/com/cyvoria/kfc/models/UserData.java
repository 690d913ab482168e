/*
 * Holds one user's details in immutable fields, sent as a JSON body by KFCService.saveAppUser
 * under the @SerializedName keys, or flattened into a query-style string by getDetails.
 */
package com.cyvoria.kfc.models;

import com.google.gson.annotations.SerializedName;

public class UserData {

    @SerializedName("AuthToken")
    public final String authToken;

    @SerializedName("Id")
    public final String id;

    @SerializedName("Email")
    public final String email;

    @SerializedName("FirstName")
    public final String firstName;

    @SerializedName("LastName")
    public final String lastName;

    @SerializedName("ReturnUrl")
    public final String returnUrl;

    public UserData(String authToken, String id, String email, String firstName, String lastName, String returnUrl) {
        this.authToken = authToken;
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.returnUrl = returnUrl;
    }

    /**
     * Joins the fields as key=value pairs with no URL encoding; a null field appears as the text
     * null, e.g. a missing email gives "&Email=null".
     */
    public String getDetails() {
        return "AuthToken=" + authToken +
                "&Id=" + id +
                "&Email=" + email +
                "&FirstName=" + firstName +
                "&LastName=" + lastName +
                "&ReturnUrl=" + returnUrl;
    }
}
