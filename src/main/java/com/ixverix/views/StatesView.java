/*
 * Receives the list of states, with failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.State;

import java.util.List;

public interface StatesView extends BaseView {
   void setStates(List<State> state);
}
