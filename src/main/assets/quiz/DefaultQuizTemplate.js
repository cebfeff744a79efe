/*
 * Question page script (DefaultQuiz.template). A tap on an option tells the question screen
 * through QuizJSInterface; the screen answers with selectOption / deselectOption, which mark the
 * chosen options.
 */
function optionClicked(position) {
    if (window.QuizJSInterface) {
        QuizJSInterface.onOptionClicked(position);
    } else {
        selectOption(position, false);
    }
}

function selectOption(position, allowMultiSelect) {
    if (!allowMultiSelect) {
        $('.option').removeClass('selected');
    }
    $('#option' + position).addClass('selected');
}

function deselectOption(position) {
    $('#option' + position).removeClass('selected');
}
