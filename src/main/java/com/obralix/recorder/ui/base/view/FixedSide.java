/*
 * Maps the stored integers 0 and 1 to HEIGHT and WIDTH; fromValue throws IllegalArgumentException
 * for any other integer.
 */
package com.obralix.recorder.ui.base.view;

public enum FixedSide {
	HEIGHT(0), WIDTH(1);

	final int value;

	FixedSide(int value) {
		this.value = value;
	}

	public static FixedSide fromValue(int value) {
		for (FixedSide side : values()) {
			if (side.value == value) {
				return side;
			}
		}
		throw new IllegalArgumentException();
	}
}
