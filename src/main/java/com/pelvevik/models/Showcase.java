/*
 * Immutable description of one showcase step: title and body resource ids, a target point
 * provider, an optional listener and an indicator scale. The shorter constructors chain to the
 * five-argument one, filling listener with null and scale with 0f.
 */
package com.pelvevik.models;

import app.support.Listener;
import app.support.PointProvider;

public class Showcase {

	public final PointProvider target;
	public final int bodyResId;
	public final int titleResId;
	public final Listener listener;
	public final float indicatorScale;

	public Showcase(int titleResId, int bodyResId, PointProvider target) {
		this(titleResId, bodyResId, target, null);
	}

	public Showcase(int titleResId, int bodyResId, PointProvider target,
			Listener listener) {
		this(titleResId, bodyResId, target, listener, 0f);
	}

	public Showcase(int titleResId, int bodyResId, PointProvider target,
			float scale) {
		this(titleResId, bodyResId, target, null, scale);
	}

	public Showcase(int titleResId, int bodyResId, PointProvider target,
			Listener listener, float scale) {
		this.titleResId = titleResId;
		this.bodyResId = bodyResId;
		this.target = target;
		this.listener = listener;
		indicatorScale = scale;
	}
}
