/*
 * Immutable player record; its fields are what DGCInternal stores as the current player and what
 * PlayerResult reads from an answer.
 */
package com.talvetro.gamecenter.resource;

/**
 * A player of the game center: its id, nickname and whether it has a password of its own.
 */
public final class Player {
    public final String id;
    public final String nickname;
    public final boolean hasPassword;

    public Player(final String id, final String nickname, final boolean hasPassword) {
        this.id = id;
        this.nickname = nickname;
        this.hasPassword = hasPassword;
    }
}
