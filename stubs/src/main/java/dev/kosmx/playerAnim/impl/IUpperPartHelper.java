// Stand-in for PlayerAnimator's IUpperPartHelper: only what the mod calls.
package dev.kosmx.playerAnim.impl;

public interface IUpperPartHelper {
    boolean isUpperPart();

    void setUpperPart(boolean upperPart);
}
