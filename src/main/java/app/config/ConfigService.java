/*
 * Declares a lifecycle service that takes a profile node, a session callback and an owner, tracks
 * page listeners, and can flush and shut down.
 */
package app.config;

import app.core.Lifecycle;
import app.core.ValueNode;
import app.model.SharingSession;
import app.model.Page;

public interface ConfigService extends Lifecycle {

    void shutdown();

    void setProfile(ValueNode prof);

    void setCallback(SharingSession callback);

    void attach(ConfigOwner owner);

    void addListener(Page l);

    void removeListener(Page l);

    void flush();

}
