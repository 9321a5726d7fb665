package com.ixverix.interfaces;

/************************************************************
 * Defines - Authentication process callback
 *
 *************************************************************/
public interface AuthListener {
}
