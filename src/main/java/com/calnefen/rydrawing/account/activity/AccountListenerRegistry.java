package com.calnefen.rydrawing.account.activity;

import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.base.TaskManager;

/**
 * Hooks a third party login callback up to the account results: a registered observer receives the
 * AccountManager results that TaskManager delivers under its action code, until unregistered.
 */
public final class AccountListenerRegistry {

    private AccountListenerRegistry() {
    }

    public static void register(LoginResultObserver observer) {
        TaskManager.getInstance().addObserver(observer);
    }

    public static void unregister(LoginResultObserver observer) {
        TaskManager.getInstance().removeObserver(observer);
    }
}
