/*
 * Stand-in for the MOGA controller SDK's Controller (com.bda.controller), which is not served here.
 * The game never creates one, so these are the calls it makes on it and nothing more.
 */
package com.bda.controller;

public class Controller {
	public void exit() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
