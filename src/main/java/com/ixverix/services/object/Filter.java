package com.ixverix.services.object;

/**
 * The filters of a discover filter link. Same shape as the bottle property filters, so it is that
 * class under the name FilterLink uses.
 */
public class Filter extends com.ixverix.bean.Filter {
}
