package com.dalsaria.melt.events;

/**
 * Handles starter tutorial show events.
 */
public class StarterTutorialShowEvent {}
