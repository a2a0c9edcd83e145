// Tells Mixin which service the stand-in client provides.
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getServiceClassName() { return StandInMixinService.class.getName(); }

    @Override
    public void bootstrap() { }
}
