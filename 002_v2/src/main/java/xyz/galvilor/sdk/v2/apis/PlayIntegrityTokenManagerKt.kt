package xyz.galvilor.sdk.v2.apis
