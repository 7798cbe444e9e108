// Stand-in for React Native (see README): the release level of the new architecture.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
