/*
 * Abstract subclass adding nothing to BaseActivity; IntroActivity extends it.
 */
package com.ixverix.activity;

public abstract class BaseAuthActivity extends BaseActivity {}
