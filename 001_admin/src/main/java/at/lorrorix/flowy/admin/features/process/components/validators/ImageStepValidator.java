/*
 * Validates an image step only when it builds an image from a text template, and every other
 * action passes with no errors. For template-based steps, the template is checked through the
 * template helper.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.TemplateValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.ImageAction;
import at.lorrorix.flowy.core.models.steps.properties.ImageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.image.FromTemplateImageStepFields;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ImageStepValidator implements StepValidator<ImageStepProperties> {

    private final TemplateValidationHelper templateValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.IMAGE;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final ImageStepProperties properties) {
        // Because the comparison starts from the constant, a null action returns an empty list
        // instead of throwing NullPointerException.
        if (!ImageAction.FROM_TEMPLATE.equals(properties.getAction())) {
            return new ArrayList<>();
        }
        // The cast relies on FROM_TEMPLATE steps carrying FromTemplateImageStepFields; any other
        // fields class there would raise ClassCastException.
        return templateValidationHelper.validate(((FromTemplateImageStepFields) properties.getFields()).getTextTemplate(), getType());
    }

}
