/* Stand-in for Sceneform's HitTestResult (Sceneform, a renderer, is not served): what a touch hit; this plain scene hits nothing. */
package com.google.ar.sceneform;

public class HitTestResult {
}
