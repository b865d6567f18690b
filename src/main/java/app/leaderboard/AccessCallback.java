/*
 * Callback for AccessDialog's address POST; its failure handler does nothing.
 */
package app.leaderboard;

import app.sync.ApiClient;

public class AccessCallback extends ApiClient.Callback
{
  public AccessCallback(AccessDialog parent) {}

  @Override  public void onFailure(Exception e)
  {

  }
}
