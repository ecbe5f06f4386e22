package com.jallavan.client.ui;

/**
 * Holds a reference to an AppUpdaterDialog and nothing else.
 */
final class AppUpdaterDialog$1 {
    final AppUpdaterDialog dialog;

    AppUpdaterDialog$1(AppUpdaterDialog dialog) {
        this.dialog = dialog;
    }
}
