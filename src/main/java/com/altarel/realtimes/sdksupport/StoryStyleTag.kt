/*
 * Empty interface with no members; only its type can be used.
 */
package com.altarel.realtimes.sdksupport

interface StoryStyleTag
