package com.norritra.common.honor

/**
 * 荣耀账号登录. Implemented only by the honor channel's module and found by AutoServiceManager
 * through ServiceLoader; this build ships no implementation.
 */
interface HonorLogin
