package com.bridelix;

/**
 * The bridelix$ prefix keeps these from clashing with methods of the implementing class.
 */
public interface OptionsScreenRefresh {
    void bridelix$rebuildAfterProfileLoad();
    void bridelix$refreshKButtonPosition();
}
