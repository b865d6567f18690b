package app.leaderboard;

import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.FootprintSelectionVisualizer;
import com.google.ar.sceneform.ux.TransformationSystem;

import java.util.function.Consumer;

/**
 * Puts the loaded 3-D map into the fragment's scene on a camera node that orbits and pans with
 * drags, and lets the scene's touches drive those gestures.
 */
public final class ModelLoadConsumer implements Consumer<ModelRenderable> {
	public final MapFragment fragment;

	public ModelLoadConsumer(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void accept(ModelRenderable model) {
		Scene scene = fragment.sceneView.getScene();
		TransformationSystem system = new TransformationSystem(fragment.getResources().getDisplayMetrics(), new FootprintSelectionVisualizer());
		MapFragment.CameraNode node = new MapFragment.CameraNode(fragment.mapConfig, system);
		node.setRenderable(model);
		node.setParent(scene);
		node.select();
		MapFragment.CameraNode.updateCamera(node);
		scene.addOnPeekTouchListener(new TouchDispatcher(fragment, system));
	}
}
