/*
 * Builds the in-memory catalogue of effects and effect folders from XML assets. loadEffects parses
 * Effects/EffectList.xml; for each effect element it resolves the owning package's Resources,
 * optionally loads a RenderObject class named by foreign_class, and then reads that effect's
 * ParameterList.xml into typed shader parameters. loadEffectFolders parses
 * Effects/EffectFolderList.xml into EffectFolderInfo records. Both fill caller-owned two-level
 * maps keyed first by category and then by an identifier. All XML goes through parseDocument and
 * the tolerant getTagText and parse helpers, which turn missing or malformed values into null, a
 * default or zero instead of failing.
 */
package com.torletro.cesar.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cesar.effects.BitmapTextureParameter;
import com.torletro.cesar.effects.BooleanParameter;
import com.torletro.cesar.effects.BoundingBoxParameter;
import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.PositionParameter;
import com.torletro.cesar.effects.SelectionParameter;
import com.torletro.cesar.effects.ShaderParameter;
import com.torletro.cesar.render.RenderObject;
import com.torletro.util.IoUtils;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A static-only helper whose private constructor blocks instantiation; its entry points are
 * package-private, so only classes in this package can call them.
 */
class EffectListLoader
{
    // =============================================================================================
    // Static
    // =============================================================================================

    private static final String TAG = EffectListLoader.class.getSimpleName( );

    // =============================================================================================
    // Constructors
    // =============================================================================================

    private EffectListLoader( )
    {
    }

    // =============================================================================================
    // Static APIs
    // =============================================================================================

    static boolean loadEffects(final Context context, final HashMap<String, HashMap<String, Effect>> effectsByCategory)
    {
        // The context check comes first, so a null context returns false even when the map is also
        // null; only a null map with a real context throws.
        if (context == null)
            return false;
        if (effectsByCategory == null)
            throw new IllegalArgumentException( "No map arguments." );

        InputStream ais = null;
        try {
            // The list is always read from the calling context's own assets; other packages are
            // reached only per entry, through effect_package.
            final String path = "Effects" + File.separator + "EffectList.xml";
            ais = context.getResources( ).getAssets( ).open( path );

            final Document document = parseDocument( ais );
            if ( document == null )
                return false;

            // getElementsByTagName searches the whole tree in document order; entries that
            // parseEffect rejects come back as null and are dropped without stopping the loop.
            final NodeList nodeList = document.getElementsByTagName( "effect" );
            for ( int i = 0; i < nodeList.getLength( ); i++ ) {
                final Node node = nodeList.item( i );
                if ( node.getNodeType( ) == Node.ELEMENT_NODE ) {
                    final Effect effect = parseEffect( context, (Element) node );
                    if (effect != null) {
                        // Inner maps are created lazily per category, and a later effect with the
                        // same category and resourceName replaces the earlier one.
                        HashMap<String, Effect> map = effectsByCategory.get(effect.category);
                        if (map == null) {
                            map = new HashMap<String, Effect>();
                            effectsByCategory.put(effect.category, map);
                        }
                        map.put(effect.resourceName, effect);
                    }
                }
            }
        } catch ( final IOException e ) {
            // An IOException gives false, but entries already added stay in the map. Runtime
            // exceptions such as the MissingResourceException from loadPluginClass are not caught
            // here and leave the method.
            return false;
        } finally {
            // Runs on every exit, including the early return for an unparsable document.
            IoUtils.closeQuietly( ais );
        }

        return true; // success
    }

    /**
     * Follows the same flow as loadEffects, but for folder elements. Folders are grouped by
     * category and keyed by folder id, so when an id repeats within one category, the last folder
     * read is kept.
     */
    static boolean loadEffectFolders(final Context context, final HashMap<String, HashMap<String, EffectFolderInfo>> cache)
    {
        if (context == null)
            return false;
        if (cache == null)
            throw new IllegalArgumentException( "No map arguments." );

        InputStream ais = null;
        try {
            final String path = "Effects" + File.separator + "EffectFolderList.xml";
            ais = context.getResources( ).getAssets( ).open( path );

            final Document document = parseDocument( ais );
            if ( document == null )
                return false;

            final NodeList nodeList = document.getElementsByTagName( "folder" );
            for ( int i = 0; i < nodeList.getLength( ); i++ ) {
                final Node node = nodeList.item( i );
                if ( node.getNodeType( ) == Node.ELEMENT_NODE ) {
                    final EffectFolderInfo folder = parseFolder( (Element) node );
                    if (folder != null) {
                        HashMap<String, EffectFolderInfo> map = cache.get(folder.category);
                        if (map == null) {
                            map = new HashMap<String, EffectFolderInfo>();
                            cache.put(folder.category, map);
                        }
                        map.put(folder.id, folder);
                    }
                }
            }
        } catch ( final IOException e ) {
            return false;
        } finally {
            IoUtils.closeQuietly( ais );
        }

        return true; // success
    }

    // =============================================================================================
    // Private static methods
    // =============================================================================================
    private static String getPackageDataDir(final Context self, final String packageName)
    {
        // Returns null when the package is not installed, and the caller passes that null straight
        // into Effect.
        String packageDir = null;
        try {
            final PackageInfo packageInfo = self.getPackageManager( ).getPackageInfo( packageName, 0 );
            packageDir = packageInfo.applicationInfo.dataDir;
        } catch ( final PackageManager.NameNotFoundException e ) {
        }
        return packageDir;
    }

    private static Resources getPackageResources(final Context self, final String packageName)
    {
        Resources res = null;
        try {
            // Returns the Resources of the named package, which lets an effect read assets shipped
            // in another installed package; null means the package was not found.
            res = self.getPackageManager( ).getResourcesForApplication( packageName );
        } catch ( final PackageManager.NameNotFoundException e ) {
        }
        return res;
    }

    /**
     * Returns a normalized DOM for the stream, or null after logging if no builder can be created
     * or the stream cannot be parsed. The caller still owns the stream and closes it.
     */
    private static Document parseDocument( final InputStream ais )
    {
        {

            // Get the DocumentBuilderFactory
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
            if ( factory == null ) {
                Log.e( TAG, "DocumentBuilderFactory create fail" );
                return null;
            }

            // Using factory get an instance of
            // document builder
            DocumentBuilder db = null;
            try {
                db = factory.newDocumentBuilder( );
            } catch ( final ParserConfigurationException e ) {
                e.printStackTrace( );
                db = null;
            }
            if ( db == null ) {
                Log.e( TAG, "newDocumentBuilder fail" );
                return null;
            }

            // Parse the stream into a document.
            Document document = null;
            try {
                document = db.parse( ais );
            } catch ( final SAXException e ) {
                e.printStackTrace( );
                document = null;
            } catch ( final IOException e ) {
                e.printStackTrace( );
                document = null;
            }
            if ( document == null ) {
                Log.e( TAG, "Document parse fail" );
                return null;
            }
            // Merges adjacent text nodes under the root element, so each run of text sits in a
            // single node.
            document.getDocumentElement( ).normalize( );

            return document;
        }
    }

    /**
     * A folder needs a non-empty folder_name, effect_category and folder_id; otherwise null is
     * returned and the folder is skipped. folder_sku and folder_video_url may be absent, in which
     * case they stay null.
     */
    private static EffectFolderInfo parseFolder(Element e)
    {
        final String name = getTagText(e, "folder_name");
        if (TextUtils.isEmpty(name))
            return null;

        final String category = getTagText(e, "effect_category");
        if (TextUtils.isEmpty(category))
            return null;

        final String id = getTagText(e, "folder_id");
        if (TextUtils.isEmpty(id))
            return null;

        final String sku = getTagText(e, "folder_sku");
        final String videoUrl = getTagText(e, "folder_video_url");

        final ArrayList<String> thumbnailUrls = new ArrayList<String>();
        // Collects the text of every folder_thumbnail descendant in document order; when there are
        // none, the list is empty rather than null.
        final NodeList urlChildren = e.getElementsByTagName("folder_thumbnail");
        for (int i = 0; i < urlChildren.getLength(); i++) {
            final Node urlChild = urlChildren.item(i);
            if (urlChild.getNodeType() == Node.ELEMENT_NODE)
                thumbnailUrls.add(urlChild.getTextContent());
        }

        return new EffectFolderInfo(name, id, category, sku, thumbnailUrls, videoUrl);
    }

    /**
     * An effect needs a non-empty effect_name, effect_category and effect_id, plus a package whose
     * Resources can be obtained; otherwise null is returned and loadEffects skips it.
     */
    private static Effect parseEffect(final Context context, final Element e)
    {
        final String name = getTagText(e, "effect_name");
        if (TextUtils.isEmpty(name))
            return null;

        final String category = getTagText(e, "effect_category");
        if (TextUtils.isEmpty(category))
            return null;

        final String id = getTagText(e, "effect_id");
        if (TextUtils.isEmpty(id))
            return null;

        final String folderId = getTagText(e, "effect_folder_id");
        final String onlySupportString = getTagText(e, "effect_only_support");

        String packageName = getTagText(e, "effect_package");
        // Without effect_package the effect belongs to the calling application, so inSamePackage
        // becomes true.
        if (TextUtils.isEmpty(packageName))
            packageName = context.getPackageName();

        final boolean inSamePackage = context.getPackageName().equals(packageName);

        final Resources resources = getPackageResources( context, packageName );
        if ( resources == null )
            return null;

        final String dataDir = getPackageDataDir( context, packageName );

        final String foreignClass = getTagText( e, "foreign_class" );
        // A class is loaded only when foreign_class is present; otherwise the effect carries a
        // null class.
        final Class<? extends RenderObject> clazz = TextUtils.isEmpty( foreignClass ) ? null : loadPluginClass( context, packageName, foreignClass, inSamePackage );

        // The asset directory is built from category and name, so category Blur with name Soft
        // gives Effects/Blur/Soft, using the platform separator. loadParameters and texture
        // parameters read files below this directory.
        final Effect effect = new Effect(name, id, category, packageName, dataDir, resources, clazz, "Effects" + File.separator + category + File.separator + name, folderId, onlySupportString, inSamePackage);
        try {
            // A missing or unreadable ParameterList.xml is ignored. The effect is still
            // registered, with whatever parameters were added before the failure.
            loadParameters(effect);
        } catch (IOException e1) {
        }

        return effect;
    }

    /**
     * Reads <directory>/ParameterList.xml from the effect's own Resources and adds one
     * ShaderParameter per valid effect_parameter element, in document order. Invalid entries are
     * skipped one by one, while errors opening the file propagate to parseEffect.
     */
    private static void loadParameters( final Effect effect ) throws IOException
    {
        InputStream ais = null;
        try {
            ais = effect.resources.getAssets( ).open( effect.directory + File.separator + "ParameterList.xml" );

            final Document document = parseDocument( ais );
            if ( document == null )
                return;

            final NodeList nodeList = document.getElementsByTagName( "effect_parameter" );
            for ( int i = 0; i < nodeList.getLength( ); i++ ) {
                final Node node = nodeList.item( i );
                if ( node.getNodeType( ) == Node.ELEMENT_NODE ) {
                    final Element e = (Element) node;
                    final String paramName = getTagText( e, "parameter_name" );
                    ShaderParameter shaderParam = null;
                    // Entries without a parameter_name leave shaderParam null and are dropped
                    // silently.
                    if ( !TextUtils.isEmpty( paramName ) ) {
                        final String typeName = getTagText( e, "parameter_type" );
                        // getTagText returns null only when the tag is absent; an empty tag text
                        // is still passed on to fromName.
                        if ( typeName == null ) {
                            shaderParam = null;
                            Log.e( TAG, "No parameter type for effect: " + effect.resourceName );
                        } else {
                            final ShaderParameter.ParamType type = ShaderParameter.ParamType.fromName( typeName );
                            if ( type == null ) {
                                shaderParam = null;
                                Log.e( TAG, "Invalid parameter type: " + typeName );
                            } else {
                                // Each case builds its concrete parameter from its own child tags;
                                // a missing data_type parses to 0 through parseInt.
                                switch ( type ) {
                                case BOOLEAN:
                                    {
                                        // A boolean needs a value, and parseBoolean yields true
                                        // only for the text true, in any letter case.
                                        final String value = getTagText( e, "value" );
                                        if ( TextUtils.isEmpty( value ) )
                                            shaderParam = null;
                                        else
                                            shaderParam = new BooleanParameter( parseBoolean( value ), parseInt( getTagText( e, "data_type" ) ) );
                                    }
                                    break;
                                case INT:
                                    {
                                        final String value = getTagText( e, "value" );
                                        if ( TextUtils.isEmpty( value ) )
                                            shaderParam = null;
                                        else {
                                            // range and offset fall back to 1 and 0 when absent or
                                            // empty, so <value>5</value> alone gives
                                            // IntParameter(1, 0, 5, data_type).
                                            final String range = getTextOrDefault( e, "range", "1" );
                                            final String offset = getTextOrDefault( e, "offset", "0" );
                                            shaderParam = new IntParameter( parseInt( range ), parseInt( offset ), parseInt( value ), parseInt( getTagText( e, "data_type" ) ) );
                                        }
                                    }
                                    break;
                                case FLOAT:
                                    {
                                        final String value = getTagText( e, "value" );
                                        if ( TextUtils.isEmpty( value ) )
                                            shaderParam = null;
                                        else {
                                            // Uses the same defaults as INT but parses them as
                                            // floats; text that is not a number becomes 0.
                                            final String range = getTextOrDefault( e, "range", "1" );
                                            final String offset = getTextOrDefault( e, "offset", "0" );
                                            shaderParam = new FloatParameter( parseFloat( range ), parseFloat( offset ), parseFloat( value ), parseInt( getTagText( e, "data_type" ) ) );
                                        }
                                    }
                                    break;
                                case COLOR:
                                    {
                                        // Red, green and blue are required in that order, and the
                                        // first one missing drops the parameter. Alpha defaults to
                                        // 1, and all four channels are parsed as integers.
                                        final String red = getTagText( e, "red_value" );
                                        if ( TextUtils.isEmpty( red ) )
                                            shaderParam = null;
                                        else {
                                            final String green = getTagText( e, "green_value" );
                                            if ( TextUtils.isEmpty( green ) )
                                                shaderParam = null;
                                            else {
                                                final String blue = getTagText( e, "blue_value" );
                                                if ( TextUtils.isEmpty( blue ) )
                                                    shaderParam = null;
                                                else {
                                                    final String alpha = getTextOrDefault( e, "alpha_value", "1" );
                                                    shaderParam = new ColorParameter( parseInt( alpha ), parseInt( red ), parseInt( green ), parseInt( blue ), parseInt( getTagText( e, "data_type" ) ) );
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case TEXTURE:
                                    // Texture parameters need no value tags, and the image is
                                    // always texture.png inside the effect directory.
                                    final BitmapTextureParameter tp = new BitmapTextureParameter( effect.resources, effect.resourceName, parseInt( getTagText( e, "data_type" ) ) );
                                    tp.path = effect.directory + File.separator + "texture.png";
                                    shaderParam = tp;
                                    break;
                                case SELECTION:
                                    // Returns null when the value or the selection options are
                                    // missing.
                                    shaderParam = parseSelection( e );
                                    break;
                                case BOUNDINGBOX:
                                    {
                                        // Missing edges default to the box left 0, top 0, right 1,
                                        // bottom 1.
                                        final String bottom = getTextOrDefault( e, "bottom_value", "1" );
                                        final String right = getTextOrDefault( e, "right_value", "1" );
                                        final String top = getTextOrDefault( e, "top_value", "0" );
                                        final String left = getTextOrDefault( e, "left_value", "0" );
                                        shaderParam = new BoundingBoxParameter( parseFloat( left ), parseFloat( top ), parseFloat( right ), parseFloat( bottom ), parseInt( getTagText( e, "data_type" ) ) );
                                    }
                                    break;
                                case POSITION:
                                    {
                                        // Missing coordinates default to the origin (0, 0).
                                        final String x = getTextOrDefault( e, "x_value", "0" );
                                        final String y = getTextOrDefault( e, "y_value", "0" );
                                        shaderParam = new PositionParameter( parseFloat( x ), parseFloat( y ), parseInt( getTagText( e, "data_type" ) ) );
                                    }
                                    break;
                                case KEYFRAMELIST:
                                    // Keyframe lists are recognised but not built, so such entries
                                    // are logged and dropped.
                                    shaderParam = null;
                                    Log.e( TAG, "Unsupported parameter type: " + type.typeName );
                                    break;
                                default:
                                    shaderParam = null;
                                    Log.e( TAG, "Invalid parameter type: " + type.typeName );
                                }
                            }
                        }
                    }
                    // Every surviving parameter must also name its uniform in glsl_name and give a
                    // glsl_type. If either is missing, the parameter is dropped before anything is
                    // set on it.
                    if ( shaderParam != null ) {
                        final String uniformName = getTagText( e, "glsl_name" );
                        if ( TextUtils.isEmpty( uniformName ) )
                            shaderParam = null;
                        else {
                            final String mode = getTagText( e, "glsl_type" );
                            if ( TextUtils.isEmpty( mode ) )
                                shaderParam = null;
                            else {
                                shaderParam.setLabel( paramName );
                                shaderParam.setUniformName( uniformName );
                                // parseMode and setInterpolation receive the raw tag text, and
                                // progress_mode may be null here.
                                shaderParam.setMode( ShaderParameter.ParamMode.parseMode( mode ) );
                                shaderParam.setInterpolation( getTagText( e, "progress_mode" ) );
                                final String factorStr = getTagText( e, "progress_cycle" );
                                // A missing or malformed progress_cycle gives a factor of 0.
                                shaderParam.setFactor( parseFloat( factorStr ) );

                                // These attributes count only when their text is exactly true; any
                                // other value, or no attribute, clears the flag.
                                final boolean flag = "true".equals( e.getAttribute( "adjustable" ) );
                                shaderParam.setFlagged( flag );
                                final boolean hidden = "true".equals( e.getAttribute( "is_link" ) );
                                shaderParam.setHidden( hidden );
                                // Visual min and max and linkParameter are applied only to
                                // adjustable parameters. Min and max apply only to int or float
                                // kinds, and only when both attributes are non-empty.
                                if ( flag ) {
                                    if ( shaderParam instanceof IntParameter || shaderParam instanceof FloatParameter ) {
                                        final String minStr = e.getAttribute( "min" );
                                        final String maxStr = e.getAttribute( "max" );
                                        if ( !TextUtils.isEmpty( minStr ) && !TextUtils.isEmpty( maxStr ) ) {
                                            if ( shaderParam instanceof IntParameter ) {
                                                final IntParameter intParam = (IntParameter) shaderParam;
                                                final int min = parseInt( minStr );
                                                final int max = parseInt( maxStr );
                                                intParam.minVisual = min;
                                                intParam.maxVisual = max;
                                            } else if ( shaderParam instanceof FloatParameter ) {
                                                final FloatParameter floatParam = (FloatParameter) shaderParam;
                                                // The float bounds are also read with parseInt, then
                                                // widened to float on assignment.
                                                final int min = parseInt( minStr );
                                                final int max = parseInt( maxStr );
                                                floatParam.minVisual = min;
                                                floatParam.maxVisual = max;
                                            }
                                        }
                                    }
                                    shaderParam.linkParameter = e.getAttribute( "link_parameter" );
                                }
                            }
                        }
                    }
                    // Only fully configured parameters reach the effect.
                    if ( shaderParam != null )
                        effect.addParameter( shaderParam );
                }
            }
        } finally {
            IoUtils.closeQuietly( ais );
        }
    }

    /**
     * Builds a SelectionParameter from value and the text of every selection descendant, in
     * document order. For example, value 1 with options A, B and C gives the options {A, B, C} and
     * the value 1. Returns null if the value is missing or there are no options.
     */
    private static ShaderParameter parseSelection( final Element parent )
    {
        ShaderParameter shaderParam = null;
        final String value = getTagText( parent, "value" );
        if ( !TextUtils.isEmpty( value ) ) {
            final NodeList selectionList = parent.getElementsByTagName( "selection" );
            if ( selectionList != null && selectionList.getLength( ) > 0 ) {
                final String[] selectionValues = new String[ selectionList.getLength( ) ];
                for ( int i = 0; i < selectionList.getLength( ); i++ )
                    selectionValues[ i ] = selectionList.item( i ).getTextContent( );
                shaderParam = new SelectionParameter( parseInt( value ), selectionValues, parseInt( getTagText( parent, "data_type" ) ) );
            }
        }
        return shaderParam;
    }

    /**
     * Falls back to the default when the tag is absent or its text is empty, so <range/> gives the
     * default.
     */
    private static String getTextOrDefault( final Element e, final String name, final String defaultText )
    {
        final String text = getTagText( e, name );
        return TextUtils.isEmpty( text ) ? defaultText : text;
    }

    /**
     * Returns the text of the first descendant with that tag at any depth, not only among direct
     * children, or null when there is none.
     */
    private static String getTagText( final Element parent, final String name )
    {
        final NodeList nodeList = parent.getElementsByTagName( name );
        return nodeList != null && nodeList.getLength( ) > 0 ? nodeList.item( 0 ).getTextContent( ) : null;
    }

    /**
     * Null or unparsable text yields 0 after the stack trace is printed.
     */
    private static float parseFloat( final String text )
    {
        float value = 0;
        if ( text != null )
            try {
                value = Float.parseFloat( text );
            } catch ( final NumberFormatException e ) {
                e.printStackTrace( );
            }
        return value;
    }

    /**
     * Null or non-integer text, such as 1.5, yields 0.
     */
    private static int parseInt( final String text )
    {
        int value = 0;
        if ( text != null )
            try {
                value = Integer.parseInt( text );
            } catch ( final NumberFormatException e ) {
                e.printStackTrace( );
            }
        return value;
    }

    /**
     * Boolean.parseBoolean does not throw; anything other than true, ignoring case, gives false.
     */
    private static boolean parseBoolean( final String text )
    {
        boolean value = false;
        if ( text != null )
            try {
                value = Boolean.parseBoolean( text );
            } catch ( final NumberFormatException e ) {
                e.printStackTrace( );
            }
        return value;
    }

    /**
     * Copies the plugin_dex.jar asset of the calling application into the given file in 8192-byte
     * chunks, and returns whether the copy succeeded.
     */
    private static boolean installPluginDex( final Context context, final File pluginDexJarFile )
    {
        InputStream ais = null;
        BufferedInputStream bin = null;
        OutputStream os = null;
        boolean ok = true;

        try {
            ais = context.getResources( ).getAssets( ).open( "plugin_dex.jar" );
            bin = new BufferedInputStream( ais );
            os = new BufferedOutputStream( new FileOutputStream( pluginDexJarFile ) );
            final byte data[] = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for ( int count; (count = bin.read( data, 0, 8192 )) > 0; )
                os.write( data, 0, count );
            os.flush( );
        } catch ( final IOException e ) {
            ok = false;
        } finally {
            // The output stream is closed first.
            IoUtils.closeQuietly( os );
            IoUtils.closeQuietly( bin );
            IoUtils.closeQuietly( ais );
        }

        // A failed copy deletes the partial file, so the next exists() check triggers a fresh
        // install instead of finding a truncated jar.
        if ( !ok )
            pluginDexJarFile.delete( );
        return ok;
    }

    /**
     * Casting the Class returned by forName or loadClass to a RenderObject-bounded type is an
     * unchecked cast.
     */
    @SuppressWarnings( "unchecked" )
    private static Class<? extends RenderObject> loadPluginClass( final Context context, final String packageName, final String pluginClassName, final boolean inSamePackage )
    {
        Class<? extends RenderObject> pluginClass = null;

        // Classes in the application's own package are resolved through a package context that
        // includes code; any lookup failure leaves the result null.
        if ( inSamePackage ) {
            ClassLoader loader = null;
            try {
                final Context remoteContext = context.createPackageContext( packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY );
                loader = remoteContext.getClassLoader( );
            } catch ( final PackageManager.NameNotFoundException e ) {
            }
            if ( loader != null ) {
                try {
                    // Passing true initializes the class, so its static initializers run now.
                    pluginClass = (Class<? extends RenderObject>) Class.forName( pluginClassName, true, loader );
                } catch ( final ClassNotFoundException e ) {
                    pluginClass = null;
                }
            }
        } else {
            // Classes from other packages are loaded from a jar copied once from this app's assets
            // into the private dex directory. If the jar is absent and cannot be installed, the
            // method throws MissingResourceException.
            final File pluginDexJarFile = new File( context.getDir( "dex", Context.MODE_PRIVATE ), "plugin_dex.jar" );
            if ( !pluginDexJarFile.exists( ) && !installPluginDex( context, pluginDexJarFile ) )
                throw new MissingResourceException( "Try to load " + pluginClassName + ", but cannot find " + pluginDexJarFile.getAbsolutePath( ) + "!", pluginClassName, pluginClassName );
            final File pluginOptimizedFolder = context.getDir( "outdex", Context.MODE_PRIVATE );
            // The DexClassLoader keeps its optimized output in the private outdex directory, takes
            // no native library path, and uses this app's class loader as its parent.
            final DexClassLoader loader = new DexClassLoader( pluginDexJarFile.getAbsolutePath( ), pluginOptimizedFolder.getAbsolutePath( ), null, context.getClassLoader( ) );

            try {
                // Any exception, not only ClassNotFoundException, is caught and gives null.
                pluginClass = (Class<? extends RenderObject>) loader.loadClass( pluginClassName );
            } catch ( final Exception e ) {
                e.printStackTrace( );
                pluginClass = null;
            }
        }
        return pluginClass;
    }
}
