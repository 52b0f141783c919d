/*
 * Abstracts a held output item that is rendered or dropped on release.
 */
package com.torletro.media.video;

interface BufferHolder<E> {
	E get();
	void releaseWithoutRender();
	void renderAndRelease();
}
