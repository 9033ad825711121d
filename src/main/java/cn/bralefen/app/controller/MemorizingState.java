/*
 * Progress stages shared by syncing, sending, pushing and processing work.
 */
package cn.bralefen.app.controller;

public enum MemorizingState
{
    STARTED,
    FINISHED,
    FAILED
}
