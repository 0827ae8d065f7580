// Stand-in: a connection that can be ended (the billing connection).
package support;

public interface ServiceBinder {
    void unbind();
}
