package com.BelvoNix.BeyondYnthXmas;

public final class BuildConfig {
}
