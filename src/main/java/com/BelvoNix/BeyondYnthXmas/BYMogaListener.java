package com.BelvoNix.BeyondYnthXmas;

// Listens to the MOGA controller. Nothing creates one yet, so it has nothing to clean up.
public class BYMogaListener {

	public void cleanup() {
	}
}
