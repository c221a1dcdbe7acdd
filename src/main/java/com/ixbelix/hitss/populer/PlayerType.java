/*
 * A single-constant enum, so any switch over it has one case.
 */
package com.ixbelix.hitss.populer;

/**
 * How tracks are played. Only streaming through AudioService exists.
 */
public enum PlayerType {
	STREAM
}
