package com.jalrenia.plugins.eventscheme.generator.data

/**
 * 코드 생성 옵션을 전달하기 위한 클래스
 *
 * #### parameters
 * - strictMode: 강력한 타입 지정 모드
 * - useProto: Protobuf를 사용할지 선택하는 플래그
 * - useLegacyName: Legacy 이벤트 명칭 사용할지 여부를 결정하는 플래그
 */
data class GenerateProperty(
    val strictMode: Boolean,
    val useProto: Boolean,
    val useLegacyName: Boolean
)
