// Stand-in for PlayerAnimator's TransformType: only what the mod calls.
package dev.kosmx.playerAnim.api;

public enum TransformType { POSITION, ROTATION, BEND, SCALE }
