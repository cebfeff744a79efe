/*
 * Gives each gated action a fixed login type number, which is compared with the configured
 * threshold.
 */
package net.dravafen.papertrell.bookshelf;

/**
 * Actions that may require the user to sign in first. The shelf setting "ShowLogin"
 * (PapyrusConst.FORCE_LOGIN_TYPE, 10 by default, which forces nothing) is a threshold: an action
 * whose login type is at or above it asks a signed-out user to sign in. The lower the threshold,
 * the more actions need a sign-in: comments first, then likes, the library, downloads, and at 1
 * even opening a title.
 */
public enum EnumForceLogin {
    OPENTITLE(1),
    DOWNLOAD(2),
    OPENLIBRARY(3),
    MBLURBLIKELOVE(4),
    MBLURBCOMMENT(5);

    private final int loginType;

    EnumForceLogin(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Returns the number given with the constant, for example 2 for DOWNLOAD.
     */
    public int getLoginType() {
        return loginType;
    }
}
