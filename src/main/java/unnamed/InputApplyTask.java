package unnamed;

public class InputApplyTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ServerEventConfiguration keyState;
    public final ClientDisplayConfiguration inputSetting;

    public InputApplyTask(VncServerImpl serverIn, ServerEventConfiguration keyStateIn,
                          ClientDisplayConfiguration inputSettingIn) {
        serverIn.super();
        this.server = serverIn;
        keyState = keyStateIn;
        inputSetting = inputSettingIn;
    }

    @Override
    public void execute() {
        // The protocol state moves to 52 only when a key state is supplied; the input is applied
        // either way.
        if (keyState != null) {
            VncServerImpl.setProtocolStateFor(server, 52);
        }
        VncServerImpl.getAsyncCallbacks(server).applyInput(inputSetting, keyState);
    }
}
