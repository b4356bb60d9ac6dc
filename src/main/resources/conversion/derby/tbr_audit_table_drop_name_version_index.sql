DROP INDEX tbr_bundle_idx;
