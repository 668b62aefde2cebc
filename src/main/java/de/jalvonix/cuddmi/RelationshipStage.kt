/*
 * A relationship stage: its name, the level it starts at, the points that reach it, the points per
 * further level inside it (0 for the last stage) and its description.
 */
package de.jalvonix.cuddmi

data class RelationshipStage(val name: String, val level: Int, val points: Int, val step: Int, val text: String)
