package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * One page of a retention report, with the count of all bundles that fit it.
 */
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@Getter
public class RetentionBundlePageResponseModel extends BaseModel {
    private int totalCount;
    @NonNull
    private List<RetentionBundleModel> items;
}
