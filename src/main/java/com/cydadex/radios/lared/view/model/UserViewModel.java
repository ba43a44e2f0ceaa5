package com.cydadex.radios.lared.view.model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The email typed on the login tab, shared with the registration tab of the same activity.
 */
public class UserViewModel extends ViewModel {

    private final MutableLiveData<String> email = new MutableLiveData<>();

    /**
     * Returns the mutable holder itself, so either tab can set or observe the email.
     */
    public MutableLiveData<String> getEmail() {
        return email;
    }
}
