package app.sync;

import android.graphics.PointF;

import app.codec.JsonObject;
import app.geo.Coordinate;

/**
 * The resort's terrain image as a map: the degrees of its edges ("terrainNorth", "terrainSouth",
 * "terrainEast", "terrainWest") and its size in pixels ("terrainWidth", "terrainHeight"), as the
 * resort data gives them.
 */
public class MapProjection {
	public static class Viewport {
		public final double north, south, east, west, width, height;

		public Viewport(JsonObject config) {
			north = config.getDouble("terrainNorth");
			south = config.getDouble("terrainSouth");
			east = config.getDouble("terrainEast");
			west = config.getDouble("terrainWest");
			width = config.getDouble("terrainWidth");
			height = config.getDouble("terrainHeight");
		}

		/** The pixel of a coordinate, from the top left corner. */
		public PointF project(Coordinate c) {
			return new PointF((float) ((c.longitude - west) / (east - west) * width),
					(float) ((north - c.latitude) / (north - south) * height));
		}
	}
}
