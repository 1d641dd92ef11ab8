/*
 * Defines marker interfaces for API option types: HasOptions and NotRequiredOptions extend the
 * root, and the subinterfaces combine them, with two of them adding account getters.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface Api$ApiOptions
{
    @NonNull
    NoOptions NO_OPTIONS = new NoOptions();
    
    /**
     * Extends only HasOptions, unlike HasAccountOptions, and its getter may return null.
     */
    public interface HasGoogleSignInAccountOptions extends Api$ApiOptions.HasOptions
    {
        @Nullable
        GoogleSignInAccount getGoogleSignInAccount();
    }
    
    public interface HasAccountOptions extends Api$ApiOptions.HasOptions, Api$ApiOptions.NotRequiredOptions
    {
        @NonNull
        Account getAccount();
    }
    
    /**
     * Adds no methods; it only marks a type as both HasOptions and NotRequiredOptions.
     */
    public interface Optional extends Api$ApiOptions.HasOptions, Api$ApiOptions.NotRequiredOptions
    {
    }
    
    public interface HasOptions extends Api$ApiOptions
    {
    }
    
    public interface NotRequiredOptions extends Api$ApiOptions
    {
    }
}
