package com.zoho.pns.common.util;

import com.zoho.acs.common.AcsSecurityUtil;

/**
 * The push client's name for the key encryption that the activity client holds in
 * AcsSecurityUtil: same keys, same DES/EAR handling, same stats.
 */
public class PnsSecurityUtil extends AcsSecurityUtil
{
}
