package jp.co.sellerex.camerakit;

import java.lang.annotation.Documented;

/**
 * Marks a type that belongs to the library's public surface.
 */
@Documented
public @interface OLYPublicAPI {
}
