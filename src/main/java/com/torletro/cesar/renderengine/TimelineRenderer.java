/*
 * Compiles one timeline segment into a list of GLRenderObj nodes for a GL view of a given size.
 * TimelineRenderer keeps the view size set by setSize. compile hands the segment to a fresh
 * ClipCompiler, whose constructor does all the work. Cuts are first turned into node chains; then
 * effect segments merge cut nodes into transition nodes, and blending segments wrap a cut node,
 * both by replacing entries in the output list. RenderNodeBuilder.Builder collects the settings
 * for one node, and build creates it through the RendererFactory, adding crop, rotation and
 * orientation uniforms and an aspect-fit scale to its shapes. setSize must be given positive sizes
 * before compile yields anything.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.torletro.cesar.effects.BitmapTextureParameter;
import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.ExternalTextureHandler;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.effects.ShaderParameter.ParamMode;
import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLRenderObj.RenderTarget;
import com.torletro.cesar.render.GLShape;
import com.torletro.cesar.render.Quad;
import com.torletro.cesar.render.ShapeContainer;
import com.torletro.cesar.timeline.Cut;
import com.torletro.cesar.timeline.Cut.UserRotation;
import com.torletro.cesar.timeline.ImageMeta;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MetaData.Orientation;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PipCut;
import com.torletro.cesar.timeline.PlainMeta;
import com.torletro.cesar.timeline.PlainTitle;
import com.torletro.cesar.timeline.Segment;
import com.torletro.cesar.timeline.SegmentBlending;
import com.torletro.cesar.timeline.SegmentCut;
import com.torletro.cesar.timeline.SegmentEffect;
import com.torletro.cesar.timeline.SegmentItem;
import com.torletro.cesar.timeline.TemplateLoader;
import com.torletro.cesar.timeline.TitleText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the view size between calls; each compile call works from the size set last and keeps no
 * other state.
 */
public class TimelineRenderer {
    private static final String TAG = TimelineRenderer.class.getSimpleName();

    /**
     * Zero until setSize runs; compile returns the empty list while either side is zero or
     * negative.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Stores the size without checking it; the check happens in compile, and nodes already
     * compiled keep the scale matrices computed from the size they were built with.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the shared empty list, which cannot be added to, for a null argument or an unset
     * size. Otherwise it builds a new ClipCompiler and returns that compiler's own ArrayList,
     * which the caller may change. Nothing is cached, so each call rebuilds every node and asks
     * the factory for new renderers. Exceptions thrown by RenderNodeBuilder or compileCut
     * propagate out of this method.
     */
    public final List<GLRenderObj> compile(Segment segment, ResourceCacheManager provider, RendererFactory rendererFactory) {
        if (segment == null || provider == null || rendererFactory == null) return ClipCompiler.EMPTY;
        if(width <= 0 || height <= 0) return ClipCompiler.EMPTY;

        // Width and height are passed by value, so a later setSize does not affect this
        // compilation.
        final ClipCompiler compiler = new ClipCompiler(segment, provider, rendererFactory, width, height);
        return compiler.output;
    }

    /**
     * Creates the renderer for one effect; RenderNodeBuilder calls it once per node and then sets
     * times, inputs and render targets on the result. For the TRANSITION and GLFX_GENERAL kinds a
     * null result ends in IllegalArgumentException.
     */
    public interface RendererFactory {
        GLRenderObj create(Effect effect);
    }

    /**
     * Single-use compiler: the constructor fills output, and nothing else is read afterwards.
     * Renderer lists are built by the compile methods and spliced into output by index, so the
     * order of steps in the constructor matters.
     */
    private static class ClipCompiler {
        /** Debug tag. */
        private static final String TAG = ClipCompiler.class.getSimpleName();

        /** Constant empty table. */
        private static final List<GLRenderObj> EMPTY = Collections.emptyList();

        /** List of input items. */
        private final List<SegmentItem> items;

        /** Source of the external textures for cuts. */
        private final ResourceCacheManager provider;

        /** Factory for creating renderers. */
        private final RendererFactory factory;

        /** GL view width. */
        private final int viewWidth;

        /** GL view height. */
        private final int viewHeight;

        /** Output table. */
        final List<GLRenderObj> output = new ArrayList<GLRenderObj>();

        /** Create a clip compiler.
         * This constructor performs the actual work of building the rendering
         * parameters.
         */
        ClipCompiler(
                Segment segment, ResourceCacheManager provider, RendererFactory factory, int width, int height) {
            // An unmodifiable view, so this class can read the segment's items but never change
            // that list.
            items = Collections.unmodifiableList(segment.items);
            this.provider = provider;
            this.factory = factory;
            viewWidth = width;
            viewHeight = height;

            // Items are split by type first so that every cut is compiled before any effect or
            // blending segment looks up its renderer; items of any other type are dropped, and
            // each list keeps the segment's order.
            List<SegmentCut> compilingCuts = new ArrayList<SegmentCut>();
            List<SegmentEffect> compilingEffectSegments= new ArrayList<SegmentEffect>();
            List<SegmentBlending> compilingBlendingSegments= new ArrayList<SegmentBlending>();

            for (SegmentItem item : items) {
                if (item instanceof SegmentCut) {
                    compilingCuts.add((SegmentCut) item);
                } else if (item instanceof SegmentEffect) {
                    compilingEffectSegments.add((SegmentEffect) item);
                } else if (item instanceof SegmentBlending) {
                    compilingBlendingSegments.add((SegmentBlending) item);
                }
            }

            // Maps each item to its current top renderer, keyed by object identity so that equal
            // but distinct items keep separate entries. Transition and blending steps look up
            // their inputs here and then find them in output with indexOf.
            Map<SegmentItem, GLRenderObj> renderedItems = new IdentityHashMap<SegmentItem, GLRenderObj>();

            for (SegmentCut segmentCut: compilingCuts) {
                MetaData m = segmentCut.cut.getMedia();
                // Stays empty for media that is neither a title, one of the four media types, nor
                // a template, so such cuts add nothing to output.
                List<GLRenderObj> renderers = EMPTY;
                // Titles, media cuts and particle templates are compiled differently
                if(m instanceof TitleText){
                    Cut titlecut = segmentCut.cut;
                    // Titles use the cut's timeline range directly, with no effect chain and no
                    // external texture.
                    renderers = compileTitle(
                            titlecut.getTimelineStart(),
                            titlecut.getTimelineEnd(),
                            (TitleText)titlecut.getMedia());
                } else if(m instanceof PlainTitle || m instanceof MultiPathMeta || m instanceof ImageMeta || m instanceof PlainMeta){
                    // These four media types go through the external-texture path in compileCut.
                    renderers = compileCut(segmentCut);
                }else if(m instanceof TemplateLoader){
                    renderers = compileTemplateLoader(segmentCut);
                }
                for (GLRenderObj renderer : renderers) {
                    if(renderer != null){
                        // When a cut yields several renderers, as a shadowed title without
                        // background does, each put overwrites the previous one. Only the cut's
                        // last renderer can later become a transition or blending input, though
                        // all of them still go to output in order.
                        renderedItems.put(segmentCut, renderer);
                        output.add(renderer);
                    }
                }
            }

            // Runs after all cuts so the lookups find cut renderers; each call may shrink output
            // and replace one entry, and later calls see those changes.
            for (SegmentEffect effectSegment: compilingEffectSegments) {
                compileEffectSegment(segment, effectSegment, output, renderedItems);
            }

            // Runs last, so if a blending segment's first item is an effect segment already
            // compiled, the lookup finds that segment's transition node.
            for (SegmentBlending blendingSegment: compilingBlendingSegments) {
                compileBlendingSegment(segment, blendingSegment, output, renderedItems);
            }
        }

        /** Apply render parameters for a transition segment.
         *
         * The renderers of the cuts within the segment become the inputs of a
         * single transition renderer, which takes the place of the first of
         * them in the output list.
         *
         * @param segment Source segment object
         * @param effectSegment Effect segment object
         * @param output Output renderer list
         * @param renderedItems Renderer created for each item
         */
        private void compileEffectSegment(
                Segment segment, SegmentEffect effectSegment, List<GLRenderObj> output,
                Map<SegmentItem,GLRenderObj> renderedItems) {
            // A null effect leaves output untouched. The transition spans the whole segment's
            // startTime to endTime, not the times of its inputs.
            Effect effect = effectSegment.effect;
            long startTime = segment.startTime;
            long endTime = segment.endTime;
            if (effect != null) {
                ArrayList<GLRenderObj> inputs = new ArrayList<GLRenderObj>();
                // Collects the inputs in item order and removes all but the lowest-placed one from
                // output; the returned index is where the transition goes.
                int replaceIndex = linkTransitionInputs(effectSegment, inputs, output, renderedItems);
                // Built with no aspect ratio, rotation or crop, so the transition gets neither
                // GLFX uniforms nor a scale matrix.
                GLRenderObj transitionRenderer = new RenderNodeBuilder.Builder(
                                    RenderNodeBuilder.Kind.TRANSITION, factory, startTime, endTime)
                                    .setEffect(effect).setInputs(inputs)
                                    .build().node;
                // With replaceIndex -1 no item had a renderer in output, so the new node is
                // dropped and output stays as it was.
                if (transitionRenderer != null && replaceIndex != -1) {
                    output.set(replaceIndex, transitionRenderer);
                    // Recorded so that a later blending segment can wrap this transition.
                    renderedItems.put(effectSegment, transitionRenderer);
                }
            }
        }


        /**
         * Returns the output index of the first-placed input, or -1 if none of the items has a
         * renderer in output. Each renderer found is appended to inputs and, unless it sits at
         * index 0, gets a progress range of 0,0 when its index equals the number of inputs found
         * so far, and 1,1 otherwise. Example: output [A, B] with items for A then B leaves A
         * untouched, sets B to 0,0, removes B and returns 0, giving [A].
         */
        private static int linkTransitionInputs(
                SegmentEffect effectSegment, List<GLRenderObj> inputs,
                List<GLRenderObj> output, Map<SegmentItem,GLRenderObj> renderedItems) {
            int minRendererIndex = -1;
            int inputNum = 0;
            // An empty item list skips the loop and returns -1.
            if(!effectSegment.items.isEmpty())
            {
                for( SegmentItem item: effectSegment.items)
                {
                    // A missing map entry or a renderer no longer in output gives -1, and that
                    // item is skipped without counting as an input.
                    int index = output.indexOf(renderedItems.get(item));
                    if(index>=0)
                    {
                        GLRenderObj subRenderer = output.get(index);
                        // 1st renderer serves as first media. Otherwise, serves as second media.
                        if(inputNum==index)
                        {
                            if(index!=0)
                                subRenderer.setProgressRange(0, 0);
                        }else{
                            if(index!=0)
                                subRenderer.setProgressRange(1, 1);
                        }
                        inputs.add(subRenderer);
                        // Removing only the higher of two indices keeps minRendererIndex valid,
                        // since entries below it do not shift. Example: output [A, B, C] with
                        // items for C then A first keeps C at 2, then removes it when A is found
                        // at 0, leaving [A, B] and returning 0.
                        if (minRendererIndex == -1) {
                            minRendererIndex = index;
                        } else if (index < minRendererIndex) {
                            // Only the lowest-indexed input stays in the output list
                            output.remove(minRendererIndex);
                            minRendererIndex = index;
                        } else {
                            output.remove(index);
                        }

                        // Counts only inputs found, and is compared with indices taken from the
                        // output list as already shrunk by earlier removals.
                        inputNum++;
                    }
                }
            }
            return minRendererIndex;
        }


        private void compileBlendingSegment(
                Segment segment, SegmentBlending blendingSegment,
                List<GLRenderObj> output, Map<SegmentItem, GLRenderObj> renderedItems)
        {
            // A null effect leaves output unchanged. Only the first item of the blending segment
            // is wrapped, and the segment needs at least one item, or get(0) throws.
            Effect effect = blendingSegment.effect;
            long startTime = segment.startTime;
            long endTime = segment.endTime;
            if (effect != null) {
                SegmentItem itemI = blendingSegment.items.get(0);

                // -1 when the item has no renderer in output; then no node is built and output
                // stays the same.
                int index = output.indexOf(renderedItems.get(itemI));

                GLRenderObj blendingRenderer = null;
                GLRenderObj renderer = null;
                if (index >= 0) {
                    renderer = output.get(index);
                    // Source aspect 1.0 against the view aspect: for a 1920x1080 view the target
                    // is about 1.778, so the node's shapes are scaled to 0.5625 in x. A PInPEffect
                    // instead gets a sourceAspectRatio parameter of 1.0 and no scaling.
                    blendingRenderer = new RenderNodeBuilder.Builder(
                                        RenderNodeBuilder.Kind.GLFX_GENERAL, factory, startTime, endTime)
                                        .setEffect(effect).setAspectRatio(1.0f, (float)viewWidth/(float)viewHeight)
                                        .build().node;
                }

                if (blendingRenderer != null && renderer != null) {
                    // The wrapped renderer becomes a child drawing into an FBO, and the blending
                    // node takes its place both in output and in renderedItems.
                    chainNodes(renderer, blendingRenderer);
                    output.set(index, blendingRenderer);
                    renderedItems.put(blendingSegment, blendingRenderer);
                }
            }
        }

        /** Renderers for a media cut.
         *
         * This method builds the full sequence of effects to render an
         * imported media segment.
         *
         * <p>For a PiP cut, the blending effect renders the cut, and the cut's
         * effect chain, if it does not start with the default effect, feeds it.
         *
         * <p>For other cuts, a rotation node handles orientation and flip, an
         * optional ROI node is chained in, then the effect chain, and finally a
         * Ken Burns node when it is enabled and no ROI is set.
         *
         * @param segmentCut Segment object with effects
         * @return Renderer list
         */
        private List<GLRenderObj> compileCut(SegmentCut segmentCut)
        {
            // Holds at most one node, the top of the cut's chain, which the constructor adds to
            // the compiler's output.
            List<GLRenderObj> output = new ArrayList<GLRenderObj>();

            final Cut cut = segmentCut.cut;

            // Supplies the external texture that the cut's nodes read through setRenderInfo, along
            // with its view size and crop rectangle.
            ExternalTextureHandler renderRect = provider.getCutNode(cut);

            if (renderRect != null) {

                // Chain order is the media's own effects, or the default effect when there are
                // none, followed by the segment item's effects.
                List<com.torletro.cesar.timeline.Effect> effects = new ArrayList<com.torletro.cesar.timeline.Effect>();
                List<com.torletro.cesar.timeline.Effect> mediaEffects = cut.getEffects();
                if (mediaEffects != null) {
                    effects.addAll(mediaEffects);
                }

                // Without media effects, the default effect keeps the render pipeline available.
                if (effects.isEmpty()) {
                    // The default effect spans the cut's own timeline range; it is added only when
                    // the media has no effects, whatever the item adds.
                    long startTime = cut.getTimelineStart();
                    long endTime = cut.getTimelineEnd();
                    com.torletro.cesar.timeline.Effect defaultEffect = new com.torletro.cesar.timeline.Effect();
                    defaultEffect.videoEffect = EffectRegistry.getEffect("private_", "Default");
                    defaultEffect.timelineStart = startTime;
                    defaultEffect.timelineEnd = endTime;
                    effects.add(defaultEffect);
                }
                // Appended after the media effects, so they sit higher in the chain; this list
                // must not be null, since isEmpty is called on it.
                List<com.torletro.cesar.timeline.Effect> itemEffects = segmentCut.effects;
                if (!itemEffects.isEmpty()) {
                    effects.addAll(itemEffects);
                }

                GLRenderObj effectWrapperRenderer = null;

                // A PiP cut is drawn by its blending effect, which takes the external texture
                // directly; the cut's effect chain, when built, feeds it as a child.
                if (cut instanceof PipCut) {
                    // Must not be null, since its times and videoEffect are read below.
                    com.torletro.cesar.timeline.Effect blendingEffect = ((PipCut) cut).blendingEffect;

                    final MetaData metaData = cut.getMedia();
                    final UserRotation rotation = cut.userRotation;
                    final Orientation orientation = metaData.getOrientation();

                    int angle = rotation.degree;
                    // Flip type 2 reverses the rotation direction
                    if (rotation.flipType == 2) {
                        // Example: degree 90 with flip type 2 gives (360 - 90) % 360 = 270, and
                        // degree 0 gives 0 rather than 360.
                        angle = (360 - rotation.degree)%360;
                    }

                    // Orientation values outside the four listed cases count as 0 degrees.
                    int angleInDegress = 0;
                    switch (orientation) {
                        case ORIENTATION_0: angleInDegress = 0; break;
                        case ORIENTATION_90: angleInDegress = 90; break;
                        case ORIENTATION_180: angleInDegress = 180; break;
                        case ORIENTATION_270: angleInDegress = 270; break;
                        default: angleInDegress = 0; break;
                    }

                    // Combines user rotation and media orientation; 270 from the flip example plus
                    // ORIENTATION_90 gives (270 + 90) % 360 = 0.
                    angle = (angle + angleInDegress)%360;

                    // The Z angle sent to the shader is 360 minus the combined angle, so 90 maps
                    // to 270 and 270 to 90; any angle other than 90, 180 or 270 gives 0.
                    float rotateAngleZ = 0;
                    if (angle == 90) {
                        rotateAngleZ = 270;
                    } else if (angle == 180) {
                        rotateAngleZ = 180;
                    } else if (angle == 270) {
                        rotateAngleZ = 90;
                    }

                    // Flip type 2 is passed as a 180 degree rotation about Y.
                    float rotateAngleY = 0;
                    if (rotation.flipType == 2) {
                        rotateAngleY = 180;
                    }

                    long blendingStart = blendingEffect.timelineStart;
                    long blendingEnd = blendingEffect.timelineEnd;

                    // Uses the blending effect's own time range rather than the cut's, the
                    // texture's aspect against the view aspect, both rotation angles, the media
                    // orientation alone as orientationAngle, and the texture's crop rectangle.
                    // setEffect comes before setAspectRatio because the latter reads the effect's
                    // name.
                    effectWrapperRenderer = new RenderNodeBuilder.Builder(
                                            RenderNodeBuilder.Kind.GLFX_GENERAL, factory, blendingStart, blendingEnd)
                                            .setEffect(blendingEffect.videoEffect)
                                            .setRenderInfo(renderRect)
                                            .setAspectRatio((float)renderRect.getViewWidth()/(float)renderRect.getViewHeight(), (float)viewWidth/(float)viewHeight)
                                            .setRotation(rotateAngleY, rotateAngleZ)
                                            .setOrientation(angleInDegress)
                                            .setCrop(renderRect.getCropRect())
                                            .build().node;

                    // The chain is built only when its first effect is not Default, ignoring case.
                    // When the media has no effects the default sits first, so item effects are
                    // then left out too. Starting from null, the first chain node reads the
                    // external texture itself.
                    if (effects.size() > 0 && !effects.get(0).videoEffect.resourceName.equalsIgnoreCase("Default")) {
                        chainNodes(chainParticleEffects(effects, null, renderRect), effectWrapperRenderer);
                    }
                } else {

                    // Media size, orientation and rotation
                    final MetaData metaData = cut.getMedia();
                    // Holds the media orientation only; the user rotation is kept apart in angle.
                    int angleInDegress = 0;

                    // Media size falls back to the view size when the media has no path or its
                    // bounds cannot be read.
                    int mediaGlWidth = viewWidth;
                    int mediaGlHeight = viewHeight;
                    if (metaData != null && metaData.getPath() != null && metaData.getPath().length() > 0) {
                        // inJustDecodeBounds makes decodeFile read only the image bounds into
                        // outWidth and outHeight without returning pixels; a file it cannot decode
                        // leaves them non-positive, and the fallback stands.
                        BitmapFactory.Options mediaOption = new BitmapFactory.Options();
                        mediaOption.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(metaData.getPath(), mediaOption);
                        if (mediaOption.outWidth > 0 && mediaOption.outHeight > 0) {
                            mediaGlWidth = mediaOption.outWidth;
                            mediaGlHeight = mediaOption.outHeight;
                        }
                    }

                    final UserRotation rotation = cut.userRotation;
                    // metaData must not be null here, even though the path check above lets a null
                    // through.
                    final Orientation orientation = metaData.getOrientation();
                    int angle = rotation.degree;

                    // Flip type 2 reverses the rotation direction
                    if (rotation.flipType == 2) {
                        angle = (360 - rotation.degree)%360;
                    }

                    switch (orientation) {
                        case ORIENTATION_0: angleInDegress = 0; break;
                        case ORIENTATION_90: angleInDegress = 90; break;
                        case ORIENTATION_180: angleInDegress = 180; break;
                        case ORIENTATION_270: angleInDegress = 270; break;
                        default: angleInDegress = 0; break;
                    }

                    // Original flipType(manual flip)
                    int flipType = cut.getFlipType();
                    // Add 10 when the media aspect does not match the rotated angle
                    int rotatedAngle = (angle + angleInDegress )%360;
                    // Example: a 1080x1920 image at rotatedAngle 0 is taller than wide, so
                    // flipType becomes getFlipType() + 10; the same image at 90 keeps it
                    // unchanged. Square media never gets the 10.
                    if ( ((rotatedAngle == 0 || rotatedAngle == 180) && mediaGlWidth < mediaGlHeight) ||
                            ((rotatedAngle == 90 || rotatedAngle == 270) && mediaGlWidth > mediaGlHeight)) {
                        flipType = cut.getFlipType() + 10;
                    }

                    // effects is never empty here because of the default effect, so the first
                    // effect's range sets the times of the rotation, ROI and Ken Burns nodes.
                    long renderStart = effects.get(0).timelineStart;
                    long renderEnd = effects.get(0).timelineEnd;
                    Cut.RoiEffect roiEffect = cut.getRoi();
                    // ROI Supports Rotation and Flip
                    if (roiEffect != null) {
                        // Maps the media orientation alone to a Z angle, 90 to 270 and 270 to 90,
                        // for the rotation applied before the ROI node.
                        float angleZ = 0;
                        if (angleInDegress == 90) {
                            angleZ = 270;
                        } else if (angleInDegress == 180) {
                            angleZ = 180;
                        } else if (angleInDegress == 270) {
                            angleZ = 90;
                        }
                        com.torletro.cesar.timeline.Effect rotationEffectOri = new com.torletro.cesar.timeline.Effect();
                        rotationEffectOri.videoEffect = EffectRegistry.getEffect("private_", "Rotation");
                        rotationEffectOri.timelineStart = renderStart;
                        rotationEffectOri.timelineEnd = renderEnd;
                        // Reads the external texture, so its source aspect is the texture's view
                        // aspect rather than the view's.
                        GLRenderObj ROIRotationRenderer = createGlfxNode(0.0f, angleZ, true, renderRect, rotationEffectOri);

                        com.torletro.cesar.timeline.Effect newKenBurns = new com.torletro.cesar.timeline.Effect();
                        newKenBurns.videoEffect = EffectRegistry.getEffect("private_", "KenBurnsNew");
                        newKenBurns.timelineStart = renderStart;
                        newKenBurns.timelineEnd = renderEnd;

                        // A missing begin or end rectangle defaults to the full unit rectangle 0,0
                        // to 1,1.
                        Cut.RoiEffect.Roi begin = roiEffect.begin != null ? roiEffect.begin: new Cut.RoiEffect.Roi(0.0f,0.0f,1.0f,1.0f);
                        Cut.RoiEffect.Roi end = roiEffect.end != null ? roiEffect.end: new Cut.RoiEffect.Roi(0.0f,0.0f,1.0f,1.0f);

                        // Eight parameters labelled beginLeft through endBottom carry the two
                        // rectangles. They are added before setEffect, which stores effect.copy()
                        // for any effect but ColorAdj.
                        FloatParameter sleft = new FloatParameter(2, -1, begin.left);
                        sleft.setLabel("beginLeft");
                        newKenBurns.videoEffect.addParameter(sleft);
                        FloatParameter stop = new FloatParameter(2, -1, begin.top);
                        stop.setLabel("beginTop");
                        newKenBurns.videoEffect.addParameter(stop);
                        FloatParameter sright = new FloatParameter(2, -1, begin.right);
                        sright.setLabel("beginRight");
                        newKenBurns.videoEffect.addParameter(sright);
                        FloatParameter sbottom = new FloatParameter(2, -1, begin.bottom);
                        sbottom.setLabel("beginBottom");
                        newKenBurns.videoEffect.addParameter(sbottom);
                        FloatParameter eleft = new FloatParameter(2, -1, end.left);
                        eleft.setLabel("endLeft");
                        newKenBurns.videoEffect.addParameter(eleft);
                        FloatParameter etop = new FloatParameter(2, -1, end.top);
                        etop.setLabel("endTop");
                        newKenBurns.videoEffect.addParameter(etop);
                        FloatParameter eright = new FloatParameter(2, -1, end.right);
                        eright.setLabel("endRight");
                        newKenBurns.videoEffect.addParameter(eright);
                        FloatParameter ebottom = new FloatParameter(2, -1, end.bottom);
                        ebottom.setLabel("endBottom");
                        newKenBurns.videoEffect.addParameter(ebottom);
                        // Has no setAspectRatio or setRotation call, so it gets no scale matrix
                        // and no rotation uniforms, but it still receives the orientation and the
                        // external texture input. chainNodes below then turns off its OES input,
                        // since its input comes from the first rotation node.
                        GLRenderObj ROIRenderer = new RenderNodeBuilder.Builder(
                                                    RenderNodeBuilder.Kind.GLFX_GENERAL, factory, newKenBurns.timelineStart, newKenBurns.timelineEnd)
                                                    .setEffect(newKenBurns.videoEffect)
                                                    .setOrientation(angleInDegress)
                                                    .setRenderInfo(renderRect)
                                                    .build().node;
                        chainNodes(ROIRotationRenderer, ROIRenderer);
                        // Create flip renderer that after adding roi
                        float flipRotateAngleY = 0;
                        float flipRotateAngleZ = 0;
                        if (angle == 90) {
                            flipRotateAngleZ = 270;
                        } else if (angle == 180) {
                            flipRotateAngleZ = 180;
                        } else if (angle == 270) {
                            flipRotateAngleZ = 90;
                        }
                        if (rotation.flipType == 2) {
                            flipRotateAngleY = 180;
                        }
                        com.torletro.cesar.timeline.Effect rotationEffect = new com.torletro.cesar.timeline.Effect();
                        rotationEffect.videoEffect = EffectRegistry.getEffect("private_", "Rotation");
                        rotationEffect.timelineStart = renderStart;
                        rotationEffect.timelineEnd = renderEnd;
                        // With isOESInput false, source and target are both the view aspect, so
                        // scaling only shows at 90 or 270. For a 16:9 view the target flips to
                        // 0.5625 and shapes are scaled in y by 0.5625 / 1.778, about 0.316.
                        GLRenderObj rotateRotateFlipRenderer = createGlfxNode(flipRotateAngleY, flipRotateAngleZ, false, renderRect, rotationEffect);
                        chainNodes(ROIRenderer, rotateRotateFlipRenderer);
                        // Add the cut's effects after rotation, flip and ROI
                        effectWrapperRenderer = chainParticleEffects(effects, rotateRotateFlipRenderer, renderRect);

                    } else {
                        // Without ROI a single rotation node takes orientation, user rotation and
                        // flip together through rotatedAngle, and reads the external texture
                        // directly.
                        float rotateAngleY = 0;
                        float rotateAngleZ = 0;
                        if (rotatedAngle == 90) {
                            rotateAngleZ = 270;
                        } else if (rotatedAngle == 180) {
                            rotateAngleZ = 180;
                        } else if (rotatedAngle == 270) {
                            rotateAngleZ = 90;
                        }
                        if (rotation.flipType == 2) {
                            rotateAngleY = 180;
                        }
                        com.torletro.cesar.timeline.Effect rotationEffect = new com.torletro.cesar.timeline.Effect();
                        rotationEffect.videoEffect = EffectRegistry.getEffect("private_", "Rotation");
                        rotationEffect.timelineStart = renderStart;
                        rotationEffect.timelineEnd = renderEnd;
                        effectWrapperRenderer = createGlfxNode(rotateAngleY, rotateAngleZ, true, renderRect, rotationEffect);
                        // The effects chain on top of the rotation node, and the top of that chain
                        // becomes the node that Ken Burns may wrap.
                        effectWrapperRenderer = chainParticleEffects(effects, effectWrapperRenderer, renderRect);
                    }

                    // If KenBurn is enabled and no ROI effect. Now, add KenBurns effect.
                    if (roiEffect == null && cut.isEnabled()) {
                        // Ken Burns scales and translates the image over time
                        float translate = 0.037499994f;
                        float scaleRange = 0.07499999f;
                        float scaleOffset = 0.85f;
                        // Passes flipType whole, e.g. 12 keeps the added 10.
                        float translateOption = flipType;
                        // A looped cut gets scaleOffset 1.0 and a negated scaleRange, -0.07499999,
                        // in place of 0.85 and 0.07499999.
                        boolean loop = cut.isLooped();
                        com.torletro.cesar.timeline.Effect kenBurns = new com.torletro.cesar.timeline.Effect();
                        kenBurns.videoEffect = EffectRegistry.getEffect("private_", "KenBurns");
                        kenBurns.timelineStart = renderStart;
                        kenBurns.timelineEnd = renderEnd;
                        // All four values reach the shader as uniforms whose names match their
                        // labels.
                        FloatParameter opPara = new FloatParameter(1.0f, 0.0f, translateOption);
                        opPara.setMode(ShaderParameter.ParamMode.MODE_UNIFORM);
                        opPara.setUniformName("translateOption");
                        opPara.setLabel("translateOption");
                        kenBurns.videoEffect.addParameter(opPara);
                        FloatParameter transPara = new FloatParameter(1.0f, 0.0f, translate);
                        transPara.setMode(ShaderParameter.ParamMode.MODE_UNIFORM);
                        transPara.setUniformName("translate");
                        transPara.setLabel("translate");
                        kenBurns.videoEffect.addParameter(transPara);
                        FloatParameter scaleOffsetPara = new FloatParameter(1.0f, 0.0f, loop ? 1.0f : scaleOffset);
                        scaleOffsetPara.setMode(ShaderParameter.ParamMode.MODE_UNIFORM);
                        scaleOffsetPara.setUniformName("scaleOffset");
                        scaleOffsetPara.setLabel("scaleOffset");
                        kenBurns.videoEffect.addParameter(scaleOffsetPara);
                        FloatParameter scaleRangePara = new FloatParameter(1.0f, 0.0f, loop ? -scaleRange : scaleRange);
                        scaleRangePara.setMode(ShaderParameter.ParamMode.MODE_UNIFORM);
                        scaleRangePara.setUniformName("scaleRange");
                        scaleRangePara.setLabel("scaleRange");
                        kenBurns.videoEffect.addParameter(scaleRangePara);
                        // Rotation 0,0 leaves rotated false, so no rotation uniforms are added;
                        // the full unit crop still adds four crop uniforms, with width and height
                        // 1. No aspect ratio is set, so no scale matrix applies.
                        GLRenderObj kenBurnsRenderer = new RenderNodeBuilder.Builder(
                                                RenderNodeBuilder.Kind.GLFX_GENERAL, factory, kenBurns.timelineStart, kenBurns.timelineEnd)
                                                .setEffect(kenBurns.videoEffect).setRenderInfo(renderRect).setRotation(0.0f, 0.0f)
                                                .setCrop(new RectF(0.0f, 0.0f, 1.0f, 1.0f))
                                                .build().node;
                        // Ken Burns becomes the top node, drawing the whole chain below it from an
                        // FBO.
                        chainNodes(effectWrapperRenderer, kenBurnsRenderer);
                        effectWrapperRenderer = kenBurnsRenderer;
                    }
                }

                if (effectWrapperRenderer != null) {
                    output.add(effectWrapperRenderer);
                }
            } else {
                // With no handler the cut is skipped when its media file is missing, but a file
                // that exists throws NullPointerException naming the cut, which ends the whole
                // compile.
                String path = cut.getMedia().getPath();
                if (new File(path).exists()) {
                    throw new NullPointerException("BUG! No OESHandler for " + cut);
                }
                return EMPTY;
            }

            return output;
        }

        /** Create a vanilla render-texture node. */
        private GLRenderObj createGlfxNode(float rotateY, float rotateZ, boolean isOESInput, ExternalTextureHandler renderRect, com.torletro.cesar.timeline.Effect effect){

            // Builds a GLFX_GENERAL node with the effect's times, the rotation angles and the
            // texture's crop. With isOESInput the source aspect is the texture's view aspect, so a
            // 4:3 texture in a 16:9 view scales x by 1.333 / 1.778 = 0.75; otherwise source and
            // target are both the view aspect.
            float sourceAspect = isOESInput ? (float)renderRect.getViewWidth() / (float)renderRect.getViewHeight() : (float)viewWidth/(float)viewHeight;
            float targetAspect = (float)viewWidth/(float)viewHeight;

            return new RenderNodeBuilder.Builder(
                                                RenderNodeBuilder.Kind.GLFX_GENERAL, factory, effect.timelineStart, effect.timelineEnd)
                                                .setEffect(effect.videoEffect)
                                                .setRenderInfo(renderRect)
                                                .setAspectRatio(sourceAspect, targetAspect)
                                                .setRotation(rotateY, rotateZ)
                                                .setCrop(renderRect.getCropRect())
                                                .build().node;

        }


        /**
         * Chains effects in list order on top of lastRenderer and returns the new top, or
         * lastRenderer itself for an empty list. A ParticleSnow effect becomes a sub-child that
         * draws into the current top without replacing it. Every other effect becomes a
         * GLFX_GENERAL node that takes the external texture as input and wraps the current top.
         * With lastRenderer null, the first node of either kind starts the chain.
         */
        private GLRenderObj chainParticleEffects(List<com.torletro.cesar.timeline.Effect> effects, GLRenderObj lastRenderer, ExternalTextureHandler renderRect){
            for(com.torletro.cesar.timeline.Effect effect : effects){

                // Matches the name exactly and case-sensitively, unlike the Default check in
                // compileCut.
                boolean isParticle = "ParticleSnow".equals(effect.videoEffect.resourceName);
                final GLRenderObj currNode;
                if (isParticle) {
                    currNode = new RenderNodeBuilder.Builder(
                                RenderNodeBuilder.Kind.GLFX_PARTICLE, factory, effect.timelineStart, effect.timelineEnd)
                                .setEffect(effect.videoEffect)
                                .build().node;
                } else {
                    currNode = new RenderNodeBuilder.Builder(
                                RenderNodeBuilder.Kind.GLFX_GENERAL, factory, effect.timelineStart, effect.timelineEnd)
                                .setEffect(effect.videoEffect)
                                .setRenderInfo(renderRect)
                                .build().node;
                }

                if(lastRenderer != null)
                {
                    if (isParticle) {
                        // Particles render into the previous node, which stays last in the chain
                        lastRenderer.addSubChild(currNode);
                        currNode.renderTarget = RenderTarget.RENDER_TO_PARENT; // render to parent fbo
                        continue;
                    }else{
                        chainNodes(lastRenderer, currNode);
                    }
                }
                lastRenderer = currNode;
            }
            return lastRenderer;
        }


        /**
         * Makes renderer a child of refNode drawing into an FBO, and turns off refNode's OES input
         * since its input now comes from that child; both nodes must be non-null.
         */
        private static void chainNodes(GLRenderObj renderer, GLRenderObj refNode)
        {
            refNode.addChild(renderer);
            renderer.renderTarget = RenderTarget.RENDER_TO_FBO;
            refNode.setOesInput(false);
        }


        /** Renderer for a Title. */
        private List<GLRenderObj> compileTitle(
                long startTime, long endTime, TitleText title)
        {
            // Runs before the TITLE nodes are built, which read the title's glyph count, path
            // number and glyph bitmaps.
            title.updateLayout(viewWidth, viewHeight);

            List<GLRenderObj> renderers = new ArrayList<GLRenderObj>();
            BitmapTextureParameter bgParam;
            // A BackgroundTexture parameter of another type makes the cast throw
            // ClassCastException; null properties or no such parameter take the branch without
            // background.
            if (title.getProperties() != null &&
                   (bgParam = (BitmapTextureParameter)title.getProperties().getParameter("BackgroundTexture")) != null)
            {
                // Draws the background texture with the Default effect over the title's start and
                // end times.
                GLRenderObj backgroundRenderer = new RenderNodeBuilder.Builder(
                                                  RenderNodeBuilder.Kind.TEXTURE, factory, startTime, endTime)
                                                  .setTexture(bgParam)
                                                  .build().node;
                renderers.add(backgroundRenderer);
                // With a background, output gets only the texture node, and the title nodes render
                // as its sub-children.
                // The extra node for a shadowed title is added before the main title node, in both
                // branches.
                if (title.hasShadow()) {
                    // Built with the same builder settings as the main node below, so both title
                    // nodes carry the same shadow and glyph parameters.
                    GLRenderObj titleRenderer = new RenderNodeBuilder.Builder(
                                                 RenderNodeBuilder.Kind.TITLE, factory, startTime, endTime)
                                                 .setTitle(title)
                                                 .build().node;
                    backgroundRenderer.addSubChild(titleRenderer);
                }
                GLRenderObj titleRenderer = new RenderNodeBuilder.Builder(
                        RenderNodeBuilder.Kind.TITLE, factory, startTime, endTime)
                        .setTitle(title)
                        .build().node;
                backgroundRenderer.addSubChild(titleRenderer);
            } else {
                // Without background each title node goes to output directly, the extra one first;
                // the constructor then records only the last one for this cut.
                if (title.hasShadow()) {
                    GLRenderObj titleRenderer = new RenderNodeBuilder.Builder(
                                                 RenderNodeBuilder.Kind.TITLE, factory, startTime, endTime)
                                                 .setTitle(title)
                                                 .build().node;
                    renderers.add(titleRenderer);
                }
                GLRenderObj titleRenderer = new RenderNodeBuilder.Builder(
                                             RenderNodeBuilder.Kind.TITLE, factory, startTime, endTime)
                                             .setTitle(title)
                                             .build().node;
                renderers.add(titleRenderer);
            }
            return renderers;
        }


        /** Renderer for a TemplateLoader. */
        private List<GLRenderObj> compileTemplateLoader(
                SegmentCut segmentCut)
        {
            // Returns one PARTICLE node created from the template's engine over the cut's timeline
            // range.
            Cut cut = segmentCut.cut;
            long startPts = cut.getTimelineStart();
            long endPts = cut.getTimelineEnd();
            // The constructor calls this only for TemplateLoader media, so the cast holds.
            TemplateLoader infoData = (TemplateLoader)cut.getMedia();
            // Emit directions, circle edges and particle quads follow the view's size.
            for (com.torletro.cesar.particle.Emitter emitter : infoData.context.emitters)
                emitter.setSize(viewWidth, viewHeight);
            for (com.torletro.cesar.particle.ParticleSystem group : infoData.context.particleGroups)
                group.setViewSize(viewWidth, viewHeight);
            List<GLRenderObj> renderers = new ArrayList<GLRenderObj>();
            GLRenderObj infoDataRenderer = new RenderNodeBuilder.Builder(
                                            RenderNodeBuilder.Kind.PARTICLE, factory, startPts, endPts)
                                            .setTemplateLoader(infoData)
                                            .build().node;
            renderers.add(infoDataRenderer);
            return renderers;
        }

    }

    /** Builds a single render node. */
    private static final class RenderNodeBuilder {
        /** Supported render node kinds. */
        enum Kind {
            /**
             * TEXTURE and TITLE serve titles, TRANSITION serves effect segments, GLFX_GENERAL
             * serves effect, rotation and Ken Burns nodes, GLFX_PARTICLE serves ParticleSnow
             * effects in a chain, and PARTICLE serves particle templates.
             */
            TEXTURE, TITLE, TRANSITION, GLFX_GENERAL, GLFX_PARTICLE, PARTICLE;
        }

        /** Rendering node result */
        final GLRenderObj node;

        /** Parameters for a render node. */
        static final class Builder {
            /* required parameters **/
            final Kind kind;
            /**
             * Required; build throws IllegalArgumentException when it is null.
             */
            final RendererFactory factory;
            /**
             * Both times must be zero or more, or build throws IllegalArgumentException.
             */
            final long startTime;
            final long endTime;

            /* title renderer **/
            TitleText title;
            /**
             * Captured by setTitle when it is called, not when the node is built.
             */
            boolean hasShadow;

            /* effect renderer **/
            Effect effect;
            /**
             * Only the TRANSITION kind reads this list.
             */
            List<GLRenderObj> inputs;

            /* external texture input **/
            ExternalTextureHandler renderInfo;
            /**
             * True only for ParticleSnow; GLFX_PARTICLE builds nothing without it.
             */
            boolean particle;

            /* particle template **/
            TemplateLoader particleInfo;

            /* aspect ratio scaling **/
            boolean scaled;
            /**
             * Read only when scaled is true, which setAspectRatio sets for every effect but
             * PInPEffect.
             */
            float sourceAspect;
            float targetAspect;

            /* rotation angles **/
            boolean rotated;
            /**
             * rotateX is always 0 from setRotation and goes out as the rotateAngleX uniform.
             */
            float rotateX;
            float rotateY;
            float rotateZ;
            /**
             * Sent as orientationAngle on every GLFX build, even when left at 0.
             */
            float orientation = 0;

            /* crop rectangle **/
            RectF crop;

            /* texture renderer **/
            BitmapTextureParameter texture;

            /* takes mandatory parameters */
            Builder(Kind kind, RendererFactory factory, long startTime, long endTime){
                this.kind = kind;
                this.factory = factory;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            /* title to render, and whether it has a shadow */
            final Builder setTitle(TitleText title){
                this.title = title;
                // Requires a non-null title, since hasShadow is read here.
                hasShadow = title.hasShadow();
                return this;
            }

            /* effect to render; all but ColorAdj are copied */
            final Builder setEffect(Effect effect){
                // ColorAdj is stored as given, so parameters later added by this builder land on
                // the caller's object; every other effect is replaced by its copy() before any
                // parameter is added.
                if(effect != null){
                    if("ColorAdj".equals(effect.resourceName)){
                        this.effect = effect;
                    }else{
                        this.effect = effect.copy();
                    }
                }
                particle = "ParticleSnow".equals(effect.resourceName);
                return this;
            }

            /* transition inputs */
            final Builder setInputs(List<GLRenderObj> inputs){
                // The list is kept as passed; the TRANSITION build reads it.
                this.inputs = inputs;
                return this;
            }

            /* external texture input */
            final Builder setRenderInfo(ExternalTextureHandler renderInfo){
                this.renderInfo = renderInfo;
                return this;
            }

            /* PInPEffect gets a sourceAspectRatio parameter; other effects
               get a scale matrix applied to their shapes. */
            final Builder setAspectRatio(float sourceAspect, float targetAspect){
                // The effect must be set first, since its name is read here. For PInPEffect,
                // ignoring case, the source aspect becomes a sourceAspectRatio parameter added
                // only if absent, scaled stays false and the target aspect goes unused.
                if(effect.resourceName.equalsIgnoreCase("PInPEffect")){
                    if (effect.getParameter("sourceAspectRatio") == null) {
                        FloatParameter param = new FloatParameter(16, 0, sourceAspect);
                        param.setLabel("sourceAspectRatio");
                        effect.addParameter(param);
                    }
                }else{
                    scaled = true;
                    this.sourceAspect = sourceAspect;
                    this.targetAspect = targetAspect;
                }
                return this;
            }

            /* angles about the Y and Z axes;
               rotateX stays 0. */
            final Builder setRotation(float rotateY, float rotateZ){
                // Zero angles on both axes leave rotated false, so no rotation uniforms are added;
                // a later call with zeros does not clear an earlier true.
                if(rotateY != 0 || rotateZ != 0) rotated = true;
                this.rotateX = 0;
                this.rotateY = rotateY;
                this.rotateZ = rotateZ;
                return this;
            }

            final Builder setOrientation(float degree){
                this.orientation = degree;
                return this;
            }

            /* crop rectangle, passed as shader uniforms */
            final Builder setCrop(RectF crop){
                // A null crop adds no crop uniforms.
                this.crop = crop;
                return this;
            }

            /* texture for a texture renderer */
            final Builder setTexture(BitmapTextureParameter texture){
                this.texture = texture;
                return this;
            }

            /* particle template */
            final Builder setTemplateLoader(TemplateLoader particleInfo){
                this.particleInfo = particleInfo;
                return this;
            }

            /** Build a render node object. */
            final RenderNodeBuilder build(){
                // Each call runs the whole construction again and asks the factory for a new
                // renderer.
                return new RenderNodeBuilder(this);
            }
        }


        /** Creates the renderer for the builder's kind and applies the
           aspect ratio scaling. */
        private RenderNodeBuilder(Builder pod){

            // Both checks run before any kind-specific work, so a missing factory or a negative
            // time throws before the effect is touched.
            if(pod.factory == null) throw new IllegalArgumentException("Type["+pod.kind.toString()+"] Null Renderer Object Creator");
            if(pod.startTime < 0 || pod.endTime < 0) throw new IllegalArgumentException("Type["+pod.kind.toString()+"] Incorrect startTime["+pod.startTime+"] or endTime["+pod.endTime+"]");

            GLRenderObj renderer = null;

            // Each case creates nothing when its required setting is missing, which then ends in
            // the exception after the switch.
            switch(pod.kind){
                case TEXTURE:
                    if(pod.texture != null){
                        RendererFactory factory = pod.factory;
                        BitmapTextureParameter texture = pod.texture;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        // The texture is added as a parameter of the Default effect from the
                        // registry, and the node is marked as not OES.
                        Effect effect = EffectRegistry.getEffect("private_", "Default");
                        effect.addParameter(texture);
                        // Create renderer
                        renderer = factory.create(effect);
                        renderer.startTime = startTime;
                        renderer.endTime = endTime;
                        renderer.setOesInput(false);
                    }
                    break;
                case TITLE:
                    if(pod.title != null){
                        RendererFactory factory = pod.factory;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        TitleText title = pod.title;
                        boolean hasShadow = pod.hasShadow;
                        // All glyphs share one ColorMultiply effect; each glyph adds a texture and
                        // a color parameter labelled with the running index.
                        Effect effect = EffectRegistry.getEffect("private_", "ColorMultiply");
                        // Running index for texture and color labels
                        int textureIndex = 0;
                        // Parameters go in this order: shadow glyphs of path one, shadow glyphs of
                        // path two when there are at least two paths, then plain glyphs in the
                        // same two groups. Example: 5 characters with shadow and two paths give
                        // texture0 to texture19, with the shadow ones at 0 to 9.
                        if (hasShadow){
                            // Shadow glyph bitmaps
                            for (int i = 0; i < title.getCharCount(); i++) {
                                Bitmap bitmap = title.getGlyphBitmap(i,true);
                                BitmapTextureParameter texture = new BitmapTextureParameter(bitmap);
                                texture.setLabel("texture" + textureIndex);
                                // Every texture shares the uniform name u_texture0 and every color
                                // u_textColor, so only the labels tell them apart.
                                texture.setUniformName("u_texture0");
                                texture.setMode(ParamMode.MODE_DEFAULT);
                                effect.addParameter(texture);
                                ColorParameter colorParam1 = new ColorParameter();
                                colorParam1.setLabel("textColor" + textureIndex);
                                colorParam1.setUniformName("u_textColor");
                                colorParam1.setMode(ParamMode.MODE_DEFAULT);
                                effect.addParameter(colorParam1);
                                textureIndex++;
                            }
                            // Shadow glyph bitmaps of the second path
                            if (title.getMaxPathNumber() > 1) {
                                // The second path requests the same glyph indices and shadow flag
                                // as the first.
                                for (int i=0; i<title.getCharCount(); i++) {
                                    Bitmap bitmap = title.getGlyphBitmap(i,true);
                                    BitmapTextureParameter texture = new BitmapTextureParameter(bitmap);
                                    texture.setLabel("texture" + textureIndex);
                                    texture.setUniformName("u_texture0");
                                    texture.setMode(ParamMode.MODE_DEFAULT);
                                    effect.addParameter(texture);
                                    ColorParameter colorParam1 = new ColorParameter();
                                    colorParam1.setLabel("textColor" + textureIndex);
                                    colorParam1.setUniformName("u_textColor");
                                    colorParam1.setMode(ParamMode.MODE_DEFAULT);
                                    effect.addParameter(colorParam1);
                                    textureIndex++;
                                }
                            }
                        }
                        // Glyph bitmaps
                        for (int i = 0; i < title.getCharCount(); i++) {
                            Bitmap bitmap = title.getGlyphBitmap(i,false);
                            BitmapTextureParameter texture = new BitmapTextureParameter(bitmap);
                            texture.setLabel("texture" + textureIndex);
                            texture.setUniformName("u_texture0");
                            texture.setMode(ParamMode.MODE_DEFAULT);
                            effect.addParameter(texture);
                            ColorParameter colorParam1 = new ColorParameter();
                            colorParam1.setLabel("textColor" + textureIndex);
                            colorParam1.setUniformName("u_textColor");
                            colorParam1.setMode(ParamMode.MODE_DEFAULT);
                            effect.addParameter(colorParam1);
                            textureIndex++;
                        }
                        // Glyph bitmaps of the second path
                        if (title.getMaxPathNumber() > 1) {
                            for (int i=0; i<title.getCharCount(); i++) {
                                Bitmap bitmap = title.getGlyphBitmap(i,false);
                                BitmapTextureParameter texture = new BitmapTextureParameter(bitmap);
                                texture.setLabel("texture" + textureIndex);
                                texture.setUniformName("u_texture0");
                                texture.setMode(ParamMode.MODE_DEFAULT);
                                effect.addParameter(texture);
                                ColorParameter colorParam1 = new ColorParameter();
                                colorParam1.setLabel("textColor" + textureIndex);
                                colorParam1.setUniformName("u_textColor");
                                colorParam1.setMode(ParamMode.MODE_DEFAULT);
                                effect.addParameter(colorParam1);
                                textureIndex++;
                            }
                        }
                        // Create renderer
                        renderer = factory.create(effect);
                        // Create shapes
                        GLShape shape = null;
                        // One Quad is added per texture and color pair, in the same order and
                        // groups as the parameters, so shape i lines up with texture i; a change
                        // to one set of loops needs the same change to the other.
                        if (hasShadow){
                            for (int i = 0; i < title.getCharCount(); i++) {
                                shape = new Quad.Builder().build();
                                renderer.fx.asShapeModifier().addShape(shape);
                            }
                            // Shadow line 2
                            if (title.getMaxPathNumber() > 1) {
                                for (int i = 0; i < title.getCharCount(); i++) {
                                    shape = new Quad.Builder().build();
                                    renderer.fx.asShapeModifier().addShape(shape);
                                }
                            }
                        }

                        for (int i=0; i<title.getCharCount(); i++) {
                            shape = new Quad.Builder().build();
                            renderer.fx.asShapeModifier().addShape(shape);
                        }
                        if (title.getMaxPathNumber() > 1) {
                            for (int i=0; i<title.getCharCount(); i++) {
                                shape = new Quad.Builder().build();
                                renderer.fx.asShapeModifier().addShape(shape);
                            }
                        }
                        renderer.startTime = startTime;
                        renderer.endTime = endTime;
                        renderer.setOesInput(false);
                        // Attaches an OverlayRenderer built from the title and shadow flag as the
                        // renderer's progress listener.
                        renderer.setProgressListener(new OverlayRenderer(title,hasShadow));
                    }
                    break;
                case TRANSITION:
                    if(pod.effect != null && pod.inputs != null){

                        RendererFactory factory = pod.factory;
                        Effect effect = pod.effect;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        List<GLRenderObj> inputs = pod.inputs;

                        // Create renderer
                        renderer = factory.create(effect);
                        if (renderer != null) {
                            // Set name and time range
                            renderer.samplerName = effect.resourceName;
                            renderer.startTime = startTime;
                            renderer.endTime = endTime;
                            // Link inputs as children
                            int inputIndex = 0;
                            // Inputs get sampler names u_texture0, u_texture1 and so on by list
                            // position; a null entry is skipped but still uses up its index, so
                            // later inputs keep their numbers.
                            for (GLRenderObj input : inputs) {
                                if (input != null) {
                                    input.samplerName = "u_texture" + inputIndex;
                                    input.renderTarget = RenderTarget.RENDER_TO_FBO;
                                    renderer.addChild(input);
                                }
                                inputIndex++;
                            }
                        }
                    }
                    break;
                case GLFX_GENERAL:
                    if(pod.effect != null){
                        // Transform uniforms are added before the factory creates the renderer, so
                        // they are part of the effect it receives.
                        addTransformParams(pod);
                        RendererFactory factory = pod.factory;
                        Effect effect = pod.effect;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        ExternalTextureHandler renderInfo = pod.renderInfo;
                        // Create renderer
                        renderer = factory.create(effect);
                        if (renderer != null) {
                            // Set name and time range
                            renderer.samplerName = "u_texture0";
                            renderer.startTime = startTime;
                            renderer.endTime = endTime;
                            if (renderInfo != null) {
                                // The node reads the external texture directly only when the
                                // handler does not use a frame buffer; chainNodes later sets this
                                // to false on any node that gets a child. The handler is also
                                // added to the renderer's inputs.
                                renderer.setOesInput(!renderInfo.isUseFrameBuffer());
                                if (renderInfo != null) {
                                    renderer.inputs.add(renderInfo);
                                }
                            } else {
                                renderer.setOesInput(false);
                            }
                        }
                    }
                    break;
                case GLFX_PARTICLE:
                    // Requires setEffect to have seen ParticleSnow; any other effect leaves
                    // renderer null, and build throws.
                    if(pod.effect != null && pod.particle){
                        addTransformParams(pod);
                        RendererFactory factory = pod.factory;
                        Effect effect = pod.effect;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        // Create renderer
                        renderer = factory.create(effect);
                        renderer.startTime = startTime;
                        renderer.endTime = endTime;
                        renderer.setOesInput(false);

                        // Particle nodes draw into their parent's target rather than into an FBO
                        // of their own.
                        renderer.renderTarget = RenderTarget.RENDER_TO_PARENT;
                    }
                    break;
                case PARTICLE:
                    if(pod.particleInfo != null){
                        RendererFactory factory = pod.factory;
                        long startTime = pod.startTime;
                        long endTime = pod.endTime;
                        TemplateLoader particleInfo = pod.particleInfo;
                        // Created from the template's engine rather than from pod.effect, which
                        // stays unset for this kind.
                        renderer = factory.create(particleInfo.engine);
                        renderer.startTime = startTime;
                        renderer.endTime = endTime;
                        renderer.setOesInput(false);
                    }
                    break;
                default:
            }

            // Reached for every kind whose required settings were missing, and for TRANSITION or
            // GLFX_GENERAL when the factory returned null.
            if(renderer == null) throw new IllegalArgumentException("Type: "+pod.kind.toString()+" does not have available creator function");
            // scaled is set only by setAspectRatio for an effect other than PInPEffect; the matrix
            // fits the source aspect inside the target by shrinking one axis.
            if(pod.scaled){
                float[] matrix = new float[16];
                Matrix.setIdentityM(matrix, 0);

                float targetAspect = pod.targetAspect;
                // At 90 or 270 degrees about Z the target's width and height swap, so its aspect
                // is inverted; Math.abs also covers -90 and -270.
                if ( Math.abs(pod.rotateZ) == 90 || Math.abs(pod.rotateZ) == 270)
                    targetAspect = 1/pod.targetAspect;
                // Example: a 4:3 source (1.333) in a 16:9 target (1.778) scales x by 0.75, and a
                // 16:9 source in a 4:3 target scales y by 0.75; equal aspects take the else branch
                // with a scale of 1.
                if(pod.sourceAspect < targetAspect){
                    float scale = pod.sourceAspect / targetAspect;
                    // A zero or negative scale, as from a source aspect of zero or a zero-height
                    // source, leaves the identity matrix.
                    if(!(scale <= 0)) {
                        Matrix.scaleM(matrix, 0, scale, 1.0f, 1.0f);
                    }
                }else{
                    float scale = targetAspect / pod.sourceAspect;
                    if(!(scale <= 0)) {
                        Matrix.scaleM(matrix, 0, 1.0f, scale, 1.0f);
                    }
                }
                // Only shapes already on the renderer's effect at this point are transformed.
                applyMatrix(renderer, matrix);
            }
            node = renderer;
        }

        /**
         * Adds the crop, rotation and orientation uniforms to pod.effect in place; each GLFX build
         * calls it once, before the factory creates the renderer.
         */
        static private void addTransformParams(Builder pod){
            String cc = "u_texCroptLeft";
            // Crop goes out as left and top plus width and height; crop (0.1, 0.2, 0.9, 0.8) gives
            // width 0.8 and height 0.6.
            if(pod.crop != null){
                FloatParameter param = new FloatParameter(1, 0, pod.crop.left);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("cropLeft");
                pod.effect.addParameter(param);
                cc = "u_texCropTop";
                param = new FloatParameter(1, 0, pod.crop.top);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("cropTop");
                pod.effect.addParameter(param);
                cc = "u_texCropWidth";
                param = new FloatParameter(1, 0, pod.crop.right - pod.crop.left);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("cropWidth");
                pod.effect.addParameter(param);
                cc = "u_texCropHeight";
                param = new FloatParameter(1, 0, pod.crop.bottom - pod.crop.top);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("cropHeight");
                pod.effect.addParameter(param);
            }
            // Added only when setRotation got a non-zero angle, in the order Z, X, Y.
            if(pod.rotated){
                cc = "rotateAngleZ";
                FloatParameter param = new FloatParameter(1, 0, pod.rotateZ);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("rotateAngleZ");
                pod.effect.addParameter(param);
                cc = "rotateAngleX";
                param = new FloatParameter(1, 0, pod.rotateX);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("rotateAngleX");
                pod.effect.addParameter(param);
                cc = "rotateAngleY";
                param = new FloatParameter(1, 0, pod.rotateY);
                param.setMode(ParamMode.MODE_UNIFORM);
                param.setUniformName(cc);
                param.setLabel("rotateAngleY");
                pod.effect.addParameter(param);
            }
            cc = "orientationAngle";
            // Added on every call, with the value set through setOrientation, or 0.
            FloatParameter param = new FloatParameter(0, 0, pod.orientation);
            param.setMode(ParamMode.MODE_UNIFORM);
            param.setUniformName(cc);
            param.setLabel("orientationAngle");
            pod.effect.addParameter(param);
        }

        /**
         * Applies the matrix to every shape of the renderer's effect, calling resetVertices on
         * each shape before transformVertices.
         */
        static private void applyMatrix(GLRenderObj renderer, float[] matrix){
            ShapeContainer modifier = renderer.fx.asShapeModifier();
            for(int i=0; i<modifier.shapeCount(); ++i){
                GLShape shape = modifier.shapeAt(i);
                shape.resetVertices();
                shape.transformVertices(matrix);
            }
        }

    }}
