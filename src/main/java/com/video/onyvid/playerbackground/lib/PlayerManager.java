package com.video.onyvid.playerbackground.lib;

/**
 * Holds the popup player and its playback state for the overlay service and its views. Kept
 * apart from the full-screen player's manager, which the player screen resets when it closes
 * after handing its file to the popup.
 */
public class PlayerManager {

    public enum PlayerState {
        IDLE, PREPARING, PLAYING, PAUSED, COMPLETED, ERROR
    }

    private static PlayerManager instance;

    public PlayerController controller;
    public PlayerState state = PlayerState.IDLE;

    private PlayerManager() {
    }

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }
}
