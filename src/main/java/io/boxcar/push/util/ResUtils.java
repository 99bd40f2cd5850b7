package io.boxcar.push.util;

import android.content.Context;

/**
 * Provides functions for fetching/checking android resources programmatically
 * <p/>
 *
 */
public class ResUtils {

    /**
     * The name must pass isValidRawResourceName, and this same rule also applies to string
     * lookups.
     */
    public static int getRawResIdByName(Context ctx, String resName) throws ResourceException{
        return getResIdByName(ctx,resName,"raw");
    }

    /**
     * Gets a resource identifier by name
     * @param ctx calling context
     * @param resName resource name
     * @param defType resource type
     * @return its android int identifier
     * @throws ResourceException if the name is invalid or the resource does not exist
     */
    public static int getResIdByName(Context ctx, String resName, String defType) throws ResourceException {
        //validation
        if(!isValidRawResourceName(resName)){
            throw new ResourceException(resName + " is not a valid resource name");
        }

        //getting resource
        int identifier = ctx.getResources().getIdentifier(resName, defType, ctx.getPackageName());
        // getIdentifier returns 0 when no resource matches the name, type and package.
        if(identifier == 0x0){
            throw new ResourceException("Static resource "+resName+" does not exists");
        }
        return identifier;
    }

    public static int getStringResIdByName(Context ctx, String resName) throws ResourceException{
        return getResIdByName(ctx,resName,"string");
    }

    /**
     * Checks if resource name is valid for android raw
     * @param resName resource name
     * @return true if valid
     */
    public static boolean isValidRawResourceName(String resName){
        // A null name throws NullPointerException here, and an empty name throws
        // StringIndexOutOfBoundsException.
        if (!Character.isJavaIdentifierStart(resName.charAt(0))) {
            return false;
        }
        for (int i=1, len=resName.length(); i<len; i++) {
            if (!Character.isJavaIdentifierPart(resName.charAt(i))) {
                return false;
            }
        }

        // This stricter check supersedes the identifier checks above. "icon_2" passes, while
        // "Icon", "2icon" and "my-icon" fail.
        char initialChar = resName.charAt(0);
        if(!(initialChar >= 'a' && initialChar <= 'z')){
            return false;
        }

        int l = resName.length();
        for (int i = 0; i < l; i++) {
            char c = resName.charAt(i);
            if(!((c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || (c == '_'))){
                return false;
            }
        }

        return true;
    }
}
