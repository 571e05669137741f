package com.selratia.abdellah_mani3;

/** Marks a component that a screen keeps while it backs one of the screen's dialogs. */
public interface ActiveDialogHolder
{
}
