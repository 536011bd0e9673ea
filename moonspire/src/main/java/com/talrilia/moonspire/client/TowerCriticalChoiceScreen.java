/*
 * Lets a screen report whether it holds a critical choice open.
 */
package com.talrilia.moonspire.client;

public interface TowerCriticalChoiceScreen {
    boolean moonspireCriticalChoiceActive();
}
