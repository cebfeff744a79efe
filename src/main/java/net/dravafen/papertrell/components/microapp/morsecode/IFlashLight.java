/*
 * Callers call init before switching the lamp with setOn and setOff, and release when they are
 * done.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

/**
 * A camera flash used as a signal lamp: opened by init, switched by setOn and setOff, and given
 * back by release.
 */
public interface IFlashLight {

	void init();

	void setOn();

	void setOff();

	void release();
}
