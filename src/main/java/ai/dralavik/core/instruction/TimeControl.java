/*
 * Sets the virtual current time by unwrapping an @time(...) or @date(...) argument and passing the
 * result to the resolver's setNow.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.helper.ISAFeatureArgumentResolver;

public class TimeControl {

    private final ISAFeatureArgumentResolver resolver;

    public TimeControl(ISAFeatureArgumentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * 覆寫虛擬時間。
     * 
     * @param timeString 格式 @time(...)、@date(...) 或直接的時間字串
     */
    public void setTime(String timeString) {
        if (timeString == null || timeString.isBlank()) {
            throw new IllegalArgumentException("[TimeControl] 缺少時間參數。");
        }
        
        String cleanStr = timeString.trim();
        // Both prefixes are six characters long, so substring(6, length - 1) takes the inner text:
        // @time(X) yields X.
        if (cleanStr.startsWith("@time(") && cleanStr.endsWith(")")) {
            String content = cleanStr.substring(6, cleanStr.length() - 1);
            resolver.setNow(content);
        } else if (cleanStr.startsWith("@date(") && cleanStr.endsWith(")")) {
            String content = cleanStr.substring(6, cleanStr.length() - 1);
            resolver.setNow(content);
        } else {
            // Any other text is passed as given, without the trim applied to the wrapped forms.
            resolver.setNow(timeString); 
        }
    }
}
