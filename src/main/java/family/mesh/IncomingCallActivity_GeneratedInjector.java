package family.mesh;

/**
 * ActivityC implements this, so the activity is filled from the activity component.
 */
public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
